package org.branenor.datum;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Reads and writes files through a user-chosen storage folder on Android.
 *
 * <p>Access goes through the Storage Access Framework: an
 * {@code ACTION_OPEN_DOCUMENT_TREE} grant plus a persisted URI permission.
 * Paths passed from JS are relative to the chosen folder, file contents are
 * UTF-8 strings, and missing parent folders are created on write.
 */
@CapacitorPlugin(name = "DocumentPicker")
public class DocumentPickerPlugin extends Plugin {

  // MIME type used when creating files.
  private static final String FILE_MIME = "application/octet-stream";

  /**
   * Authority of the primary-storage documents provider, used only to build the picker's initial
   * URI.
   */
  private static final String EXTERNAL_STORAGE_AUTHORITY =
      "com.android.externalstorage.documents";

  // ---- Document lookup --------------------------------------------------

  /**
   * The children of the directory {@code treeUri@parentDocumentId}, projected
   * to document id, display name and MIME type. The caller closes the cursor.
   */
  private Cursor queryChildren(Uri treeUri, String parentDocumentId) {
    // Projection order is fixed: 0 id, 1 display name, 2 MIME type. findChild and readdir read
    // columns by these indices.
    return getContext().getContentResolver().query(
        DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocumentId),
        new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        },
        null, null, null);
  }

  /**
   * The child of the directory {@code treeUri@parentDocumentId} named {@code
   * name}, as {documentId, mimeType}, or null if there is none. Found by a
   * linear scan over the children's display names.
   */
  private String[] findChild(Uri treeUri, String parentDocumentId, String name) {
    Cursor cursor = queryChildren(treeUri, parentDocumentId);
    if (cursor == null) return null;
    try {
      while (cursor.moveToNext()) {
        // Exact, case-sensitive match; if several children share the name, the first returned
        // wins.
        if (name.equals(cursor.getString(1))) {
          return new String[] {cursor.getString(0), cursor.getString(2)};
        }
      }
      return null;
    } finally {
      cursor.close();
    }
  }

  /**
   * The file at {@code segments} below the tree root, as {documentId,
   * mimeType}, or null. Walks to the parent without creating anything and
   * finds the final segment with {@link #findChild}.
   */
  private String[] findFile(Uri treeUri, List<String> segments) throws Exception {
    if (segments.isEmpty()) return null;
    // Walks every segment but the last, creating nothing; a missing folder on the way means no
    // file.
    String parentId = walkDirs(treeUri, segments, segments.size() - 1, false);
    if (parentId == null) return null;
    return findChild(treeUri, parentId, segments.get(segments.size() - 1));
  }

  // ---- Helpers ----------------------------------------------------------

  private String labelForDocumentId(String documentId) {
    // Document ids have the form "root:path". Root "primary" is shown as internal storage, and
    // every other root, or an id with no colon, is labelled "SD card".
    String root = documentId.contains(":") ? documentId.substring(0, documentId.indexOf(':')) : "";
    String folder = documentId.contains(":")
        ? documentId.substring(documentId.indexOf(':') + 1)
        : documentId;
    String volume = "primary".equals(root) ? "" : "SD card";
    if (folder.isEmpty()) {
      return volume.isEmpty() ? "Internal storage" : volume;
    }
    return !volume.isEmpty() ? volume + "/" + folder : folder;
  }

  @ActivityCallback
  private void pickFilesResult(PluginCall call, ActivityResult result) {
    // Nothing can be answered when no saved call is attached to the result.
    if (call == null) return;
    // Cancelling resolves with an empty list rather than rejecting.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      JSObject ret = new JSObject();
      ret.put("files", new JSArray());
      call.resolve(ret);
      return;
    }

    Intent data = result.getData();
    List<Uri> uris = new ArrayList<>();
    // A multi-selection arrives as ClipData; a single pick may arrive only in getData().
    if (data.getClipData() != null) {
      int count = data.getClipData().getItemCount();
      for (int i = 0; i < count; i++) {
        uris.add(data.getClipData().getItemAt(i).getUri());
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }

    // Unreadable files are skipped, so the list can be shorter than the selection.
    JSONArray files = new JSArray();
    for (Uri uri : uris) {
      try {
        String name = queryDisplayName(uri);
        String text = readUriAsText(uri);
        JSObject file = new JSObject();
        file.put("name", name);
        file.put("data", text);
        files.put(file);
      } catch (Exception ignored) {
        // Skip files we could not read.
      }
    }

    JSObject ret = new JSObject();
    ret.put("files", files);
    call.resolve(ret);
  }

  @ActivityCallback
  private void pickFolderResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    JSObject ret = new JSObject();

    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
        || result.getData().getData() == null) {
      // Cancelled or no folder returned: resolve with an empty result.
      call.resolve(ret);
      return;
    }

    Uri treeUri = result.getData().getData();
    // Must match the grants requested in pickFolder; without persisting, the tree URI stops
    // working after a restart.
    int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    try {
      getContext().getContentResolver().takePersistableUriPermission(treeUri, flags);
    } catch (SecurityException error) {
      // Rejects rather than returning a URI that could not be used later.
      call.reject("Android did not grant lasting access to that folder: " + error.getMessage());
      return;
    }

    // The tree's own document id is the root that walkDirs starts from and that labelForDocumentId
    // names.
    String treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri);

    ret.put("treeUri", treeUri.toString());
    ret.put("name", queryDocumentName(treeUri, treeDocumentId));
    ret.put("label", labelForDocumentId(treeDocumentId));
    call.resolve(ret);
  }

  private String queryDisplayName(Uri uri) {
    // Fallback name when the provider gives no display name.
    String name = "import.gpx";
    Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
    if (cursor == null) return name;
    try {
      int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      if (column >= 0 && cursor.moveToFirst()) {
        String value = cursor.getString(column);
        if (value != null && !value.isEmpty()) name = value;
      }
    } finally {
      cursor.close();
    }
    return name;
  }

  private String queryDocumentName(Uri treeUri, String documentId) {
    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    Cursor cursor = getContext().getContentResolver().query(
        documentUri,
        new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME},
        null, null, null);
    if (cursor == null) return "";
    try {
      if (cursor.moveToFirst() && cursor.getString(0) != null) {
        return cursor.getString(0);
      }
    } finally {
      cursor.close();
    }
    return "";
  }

  private String readStreamAsText(InputStream stream) throws IOException {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int count;
      while ((count = stream.read(chunk)) != -1) {
        bytes.write(chunk, 0, count);
      }
      // The whole document is held in memory and decoded as UTF-8.
      return bytes.toString("UTF-8");
    } finally {
      stream.close();
    }
  }

  private String readUriAsText(Uri uri) throws Exception {
    InputStream stream = getContext().getContentResolver().openInputStream(uri);
    if (stream == null) throw new Exception("Could not open the selected file.");
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int count;
      while ((count = stream.read(chunk)) != -1) {
        bytes.write(chunk, 0, count);
      }
      return bytes.toString("UTF-8");
    } finally {
      stream.close();
    }
  }

  /**
   * Split and validate a folder-relative path into its segments. "." and ".."
   * segments are refused so a path cannot leave the chosen folder.
   */
  private List<String> segments(String path) throws Exception {
    List<String> out = new ArrayList<>();
    // A null path yields no segments, meaning the tree root itself.
    if (path == null) return out;
    for (String segment : path.split("/")) {
      // Empty segments are dropped: "a//b/" becomes [a, b].
      if (segment.isEmpty()) continue;
      if (segment.equals(".") || segment.equals("..")) {
        throw new Exception("Refusing a path containing '" + segment + "': " + path);
      }
      out.add(segment);
    }
    return out;
  }

  private Uri treeUri(PluginCall call) throws Exception {
    String tree = call.getString("treeUri");
    if (tree == null || tree.isEmpty()) {
      throw new Exception("No storage folder has been chosen.");
    }
    return Uri.parse(tree);
  }

  // ---- Path plumbing (shared by every method below) ---------------------

  /**
   * Walk the first {@code count} {@code segments} below the tree root and
   * return the document id of the directory they reach. Missing segments are
   * created when {@code create} is true, otherwise the walk stops (returns
   * null).
   */
  private String walkDirs(Uri treeUri, List<String> segments, int count, boolean create)
      throws Exception {
    // Every walk starts at the root of the granted tree, never above it.
    String parentId = DocumentsContract.getTreeDocumentId(treeUri);
    ContentResolver resolver = getContext().getContentResolver();

    for (int i = 0; i < count; i++) {
      String segment = segments.get(i);
      String[] child = findChild(treeUri, parentId, segment);

      if (child != null) {
        // A file with the segment's name blocks the walk in both modes; it is not replaced by a
        // folder.
        if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(child[1])) {
          throw new Exception("'" + segment + "' is a file, not a folder.");
        }
        parentId = child[0];
        continue;
      }

      // In lookup mode the first missing segment ends the walk.
      if (!create) return null;

      Uri newDir = DocumentsContract.createDocument(
          resolver,
          DocumentsContract.buildDocumentUriUsingTree(treeUri, parentId),
          DocumentsContract.Document.MIME_TYPE_DIR,
          segment);
      if (newDir == null) {
        throw new Exception("Could not create folder '" + segment + "'.");
      }
      // The new folder's id becomes the parent for the next segment.
      parentId = DocumentsContract.getDocumentId(newDir);
    }

    // With count 0 this is the tree root id.
    return parentId;
  }

  // ---- Plugin methods ---------------------------------------------------

  /**
   * True only if a persisted read and write grant for this exact tree URI
   * exists.
   */
  @PluginMethod
  public void hasFolderAccess(PluginCall call) {
    String tree = call.getString("treeUri");
    boolean granted = false;
    if (tree != null && !tree.isEmpty()) {
      Uri treeUri = Uri.parse(tree);
      for (UriPermission perm : getContext().getContentResolver().getPersistedUriPermissions()) {
        // The grant must be on this exact URI and carry both read and write; a read-only grant
        // does not count.
        if (perm.getUri().equals(treeUri) && perm.isReadPermission() && perm.isWritePermission()) {
          granted = true;
          break;
        }
      }
    }
    JSObject ret = new JSObject();
    ret.put("granted", granted);
    call.resolve(ret);
  }

  /** Open the system settings page for this app. */
  @PluginMethod
  public void openAppSettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void pickFiles(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    intent.setType("*/*");
    startActivityForResult(call, intent, "pickFilesResult");
  }

  @PluginMethod
  public void pickFolder(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // PERSISTABLE is needed for takePersistableUriPermission in pickFolderResult to succeed.
    intent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

    // Open the picker at the suggested folder on primary storage, where supported.
    String initialPath = call.getString("initialPath");
    // EXTRA_INITIAL_URI exists only from API 26; older versions open the picker at its default
    // location.
    if (initialPath != null && !initialPath.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.putExtra(
          DocumentsContract.EXTRA_INITIAL_URI,
          DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, "primary:" + initialPath));
    }

    try {
      startActivityForResult(call, intent, "pickFolderResult");
    } catch (ActivityNotFoundException error) {
      call.reject("This device has no system folder picker.");
    }
  }

  /**
   * Write UTF-8 text to the file at the folder-relative path, creating any
   * missing parent folders and the file itself.
   */
  @PluginMethod
  public void writeFile(PluginCall call) {
    try {
      Uri treeUri = treeUri(call);
      List<String> path = segments(call.getString("path"));
      if (path.isEmpty()) {
        call.reject("No file name given.");
        return;
      }
      String name = path.get(path.size() - 1);
      // Missing parent folders are created here and remain even if the write below fails.
      String parentId = walkDirs(treeUri, path, path.size() - 1, true);

      // A missing "data" writes an empty file.
      byte[] bytes = call.getString("data", "").getBytes(StandardCharsets.UTF_8);
      ContentResolver resolver = getContext().getContentResolver();

      // Looked up after the parents exist, so a new file and an existing one are both found under
      // the same parent id.
      String[] existing = findChild(treeUri, parentId, name);
      if (existing != null && DocumentsContract.Document.MIME_TYPE_DIR.equals(existing[1])) {
        call.reject("'" + name + "' is a folder, not a file.");
        return;
      }

      // Address the existing file by id and truncate it ("wt"), so a longer
      // file is never left with its old tail. Create by parent id + name only
      // when the file is new.
      Uri fileUri;
      OutputStream output;
      if (existing != null) {
        fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, existing[0]);
      } else {
        fileUri = DocumentsContract.createDocument(
          resolver,
          DocumentsContract.buildDocumentUriUsingTree(treeUri, parentId),
          FILE_MIME,
          name);
          if (fileUri == null) {
            call.reject("Could not create " + call.getString("path"));
            return;
          }
      }
      try {
        output = resolver.openOutputStream(fileUri, "wt");
      } catch (Exception truncateOpenFailed) {
          // The provider could not open the document for truncating: drop the
          // file and create it afresh.
          DocumentsContract.deleteDocument(resolver, fileUri);
          // Recreated under the same parent and name; the new document may get a different id.
          fileUri = DocumentsContract.createDocument(
            resolver,
            DocumentsContract.buildDocumentUriUsingTree(treeUri, parentId),
            FILE_MIME,
            name);
          if (fileUri == null) {
              call.reject("Could not recreate " + call.getString("path"));
              return;
          }
          // Plain "w" is used because the new document is empty.
          output = resolver.openOutputStream(fileUri, "w");
      }
      if (output == null) {
        call.reject("Could not open " + call.getString("path") + " for writing.");
        return;
      }
      try {
        output.write(bytes);
      } finally {
        output.close();
      }
      call.resolve();
    } catch (Exception error) {
      // String.valueOf keeps a null exception message from breaking the reject.
      call.reject(String.valueOf(error.getMessage()));
    }
  }

  @PluginMethod
  public void readFile(PluginCall call) {
    try {
      Uri treeUri = treeUri(call);
      // An empty path finds nothing and is reported as not existing.
      String[] doc = findFile(treeUri, segments(call.getString("path")));
      if (doc == null) {
        call.reject("File does not exist: " + call.getString("path"));
        return;
      }

      InputStream stream = getContext().getContentResolver().openInputStream(
          DocumentsContract.buildDocumentUriUsingTree(treeUri, doc[0]));
      if (stream == null) {
        call.reject("Could not open " + call.getString("path"));
        return;
      }

      JSObject ret = new JSObject();
      ret.put("data", readStreamAsText(stream));
      call.resolve(ret);
    } catch (Exception error) {
      call.reject(String.valueOf(error.getMessage()));
    }
  }

  /**
   * Direct children of the folder at the given path, each with its name and
   * whether it is a "directory" or a "file".
   */
  @PluginMethod
  public void readdir(PluginCall call) {
    try {
      Uri treeUri = treeUri(call);
      List<String> dir = segments(call.getString("path"));
      // An empty path lists the tree root.
      String parentId = walkDirs(treeUri, dir, dir.size(), false);
      if (parentId == null) {
        call.reject("Folder does not exist: " + call.getString("path"));
        return;
      }

      JSONArray files = new JSArray();
      Cursor cursor = queryChildren(treeUri, parentId);
      if (cursor != null) {
        try {
          while (cursor.moveToNext()) {
            JSObject entry = new JSObject();
            entry.put("name", cursor.getString(1));
            // Anything that is not the directory MIME type is reported as a file.
            entry.put("type", DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))
                ? "directory" : "file");
            files.put(entry);
          }
        } finally {
          cursor.close();
        }
      }
      JSObject ret = new JSObject();
      ret.put("files", files);
      call.resolve(ret);
    } catch (Exception error) {
      call.reject(String.valueOf(error.getMessage()));
    }
  }

  @PluginMethod
  public void mkdir(PluginCall call) {
    try {
      Uri treeUri = treeUri(call);
      List<String> path = segments(call.getString("path"));
      // Existing folders are reused, so repeating the call succeeds; it fails only where a segment
      // is a file.
      walkDirs(treeUri, path, path.size(), true);
      call.resolve();
    } catch (Exception error) {
      call.reject(String.valueOf(error.getMessage()));
    }
  }

  @PluginMethod
  public void deleteFile(PluginCall call) {
    try {
      Uri treeUri = treeUri(call);
      List<String> path = segments(call.getString("path"));
      if (path.isEmpty()) {
        call.reject("Refusing to delete the chosen storage folder itself.");
        return;
      }

      // The target can be a folder as well as a file.
      String[] target = findFile(treeUri, path);
      if (target == null) {
        call.reject("Does not exist: " + call.getString("path"));
        return;
      }
      Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, target[0]);

      // Never report success for a document that is still there.
      if (!DocumentsContract.deleteDocument(getContext().getContentResolver(), uri)) {
        call.reject("Could not delete " + call.getString("path"));
        return;
      }
      call.resolve();
    } catch (Exception error) {
      call.reject(String.valueOf(error.getMessage()));
    }
  }

  /**
   * Give back the persisted read/write grant on the folder. Best-effort: a
   * grant that is already gone is ignored.
   */
  @PluginMethod
  public void releaseFolder(PluginCall call) {
    String tree = call.getString("treeUri");
    if (tree != null && !tree.isEmpty()) {
      try {
        // Releases the same read and write flags that pickFolderResult persisted.
        getContext().getContentResolver().releasePersistableUriPermission(
            Uri.parse(tree),
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } catch (SecurityException ignored) {
        // Already released or revoked — the outcome the caller was after.
      }
    }
    call.resolve();
  }
}
