package org.branenor.datum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.branenor.datum.stubs.DocumentsQueryShadow;
import org.branenor.datum.stubs.ExternalStorageProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** DocumentPicker as the web layer calls it through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentsQueryShadow.class)
public class DocumentPickerPluginTest {

  private static final String PLUGIN = "DocumentPicker";
  private static final String ROOT = tree("primary:");

  private WebLayer app;
  private ShadowActivity activity;

  @Before
  public void setUp() throws Exception {
    ProviderInfo info = new ProviderInfo();
    info.authority = ExternalStorageProvider.AUTHORITY;
    info.exported = true;
    info.grantUriPermissions = true;
    info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    app = new WebLayer();
    activity = shadowOf(app.activity);
  }

  private static String tree(String documentId) {
    return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, documentId)
        .toString();
  }

  private static String document(String documentId) {
    return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, documentId)
        .toString();
  }

  private static String options(String treeUri, String path) throws Exception {
    return new JSONObject().put("treeUri", treeUri).put("path", path).toString();
  }

  /** The data of a call that must succeed. */
  private JSONObject ok(String method, String options) throws Exception {
    JSONObject answer = app.call(PLUGIN, method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  /** The message of a call that must be rejected. */
  private String error(String method, String options) throws Exception {
    JSONObject answer = app.call(PLUGIN, method, options);
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private void write(String path, String text) throws Exception {
    ok("writeFile", new JSONObject(options(ROOT, path)).put("data", text).toString());
  }

  private String read(String path) throws Exception {
    return ok("readFile", options(ROOT, path)).getString("data");
  }

  private List<String> list(String path) throws Exception {
    List<String> entries = new ArrayList<>();
    JSONArray files = ok("readdir", options(ROOT, path)).getJSONArray("files");
    for (int i = 0; i < files.length(); i++) {
      JSONObject entry = files.getJSONObject(i);
      entries.add(entry.getString("name") + " " + entry.getString("type"));
    }
    entries.sort(null);
    return entries;
  }

  /** Asks for a picker and answers it as the user would; the plugin's answer to the page. */
  private JSONObject pick(String method, String options, int resultCode, Intent data)
      throws Exception {
    String callbackId = app.post(PLUGIN, method, options);
    activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
    app.settle();
    JSONObject answer = app.lastAnswer();
    assertEquals(callbackId, answer.getString("callbackId"));
    return answer.getJSONObject("data");
  }

  private JSONObject pickFolder(String documentId) throws Exception {
    Intent picked = new Intent().setData(Uri.parse(tree(documentId)));
    return pick("pickFolder", "{}", Activity.RESULT_OK, picked);
  }

  private boolean hasFolderAccess(String treeUri) throws Exception {
    return ok("hasFolderAccess", options(treeUri, null)).getBoolean("granted");
  }

  @Test
  public void pickFilesAnswersEachFileAsText() throws Exception {
    write("a.gpx", "<gpx>Þórsmörk</gpx>");
    write("b.gpx", "<gpx/>");
    ClipData clip = ClipData.newRawUri("", Uri.parse(document("primary:a.gpx")));
    // A file that cannot be read is left out.
    clip.addItem(new ClipData.Item(Uri.parse(document("primary:gone.gpx"))));
    clip.addItem(new ClipData.Item(Uri.parse(document("primary:b.gpx"))));
    Intent picked = new Intent();
    picked.setClipData(clip);

    JSONArray files = pick("pickFiles", "{}", Activity.RESULT_OK, picked).getJSONArray("files");
    assertEquals(2, files.length());
    assertEquals("a.gpx", files.getJSONObject(0).getString("name"));
    assertEquals("<gpx>Þórsmörk</gpx>", files.getJSONObject(0).getString("data"));
    assertEquals("b.gpx", files.getJSONObject(1).getString("name"));
    assertEquals("<gpx/>", files.getJSONObject(1).getString("data"));

    Intent one = new Intent().setData(Uri.parse(document("primary:b.gpx")));
    files = pick("pickFiles", "{}", Activity.RESULT_OK, one).getJSONArray("files");
    assertEquals("b.gpx", files.getJSONObject(0).getString("name"));

    files = pick("pickFiles", "{}", Activity.RESULT_CANCELED, null).getJSONArray("files");
    assertEquals(0, files.length());
  }

  @Test
  public void pickFolderPersistsTheGrantAndNamesTheFolder() throws Exception {
    ok("mkdir", options(ROOT, "Datum"));
    app.post(PLUGIN, "pickFolder", "{\"initialPath\":\"Datum\"}");
    Intent intent = activity.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, intent.getAction());
    assertEquals(Uri.parse(document("primary:Datum")),
        intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));

    JSONObject folder = pickFolder("primary:Datum");
    assertEquals(tree("primary:Datum"), folder.getString("treeUri"));
    assertEquals("Datum", folder.getString("name"));
    assertEquals("Datum", folder.getString("label"));
    assertEquals(Uri.parse(tree("primary:Datum")),
        app.activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());

    assertEquals(0, pick("pickFolder", "{}", Activity.RESULT_CANCELED, null).length());
  }

  @Test
  public void pickFolderLabels() throws Exception {
    assertEquals("Internal storage", pickFolder("primary:").getString("label"));
    assertEquals("SD card", pickFolder("1234-5678:").getString("label"));
    assertEquals("SD card/Maps", pickFolder("1234-5678:Maps").getString("label"));
  }

  @Test
  public void hasFolderAccessOnlyForThePickedTree() throws Exception {
    pickFolder("primary:");
    assertTrue(hasFolderAccess(ROOT));
    assertFalse(hasFolderAccess(tree("primary:Maps")));
  }

  @Test
  public void releaseFolderGivesBackTheGrant() throws Exception {
    pickFolder("primary:");
    ok("releaseFolder", options(ROOT, null));
    assertFalse(hasFolderAccess(ROOT));
    ok("releaseFolder", options(ROOT, null));
  }

  @Test
  public void openAppSettingsShowsThisAppsDetails() throws Exception {
    ok("openAppSettings", "{}");
    Intent intent = activity.getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    assertEquals(Uri.parse("package:org.branenor.datum"), intent.getData());
  }

  @Test
  public void writeFileCreatesFoldersAndTruncatesThenReadFileReadsIt() throws Exception {
    write("Maps/2026/track.gpx", "a longer first text");
    write("Maps/2026/track.gpx", "Þórsmörk");
    assertEquals(List.of("2026 directory"), list("Maps"));
    assertEquals("Þórsmörk", read("Maps/2026/track.gpx"));
  }

  @Test
  public void readdirListsNamesAndTypes() throws Exception {
    ok("mkdir", options(ROOT, "Maps"));
    write("notes.txt", "");
    assertEquals(List.of("Maps directory", "notes.txt file"), list(""));
  }

  @Test
  public void mkdirMakesNestedFoldersAndRepeats() throws Exception {
    ok("mkdir", options(ROOT, "a/b/c"));
    ok("mkdir", options(ROOT, "a/b/c"));
    assertEquals(List.of("c directory"), list("a/b"));
  }

  @Test
  public void deleteFileDeletesFilesAndFolders() throws Exception {
    write("a/x.txt", "x");
    write("b.txt", "b");
    ok("deleteFile", options(ROOT, "a/x.txt"));
    assertEquals(List.of(), list("a"));
    ok("deleteFile", options(ROOT, "a"));
    assertEquals(List.of("b.txt file"), list(""));
  }

  @Test
  public void errorPathsReject() throws Exception {
    write("f", "");
    ok("mkdir", options(ROOT, "d"));
    assertEquals("No storage folder has been chosen.", error("readFile", "{\"path\":\"f\"}"));
    assertEquals("Refusing a path containing '..': d/../f",
        error("readFile", options(ROOT, "d/../f")));
    assertEquals("'f' is a file, not a folder.", error("readdir", options(ROOT, "f/g")));
    assertEquals("'d' is a folder, not a file.", error("writeFile", options(ROOT, "d")));
    assertEquals("No file name given.", error("writeFile", options(ROOT, "")));
    assertEquals("Refusing to delete the chosen storage folder itself.",
        error("deleteFile", options(ROOT, "/")));
    assertEquals("File does not exist: g", error("readFile", options(ROOT, "g")));
    assertEquals("Folder does not exist: g", error("readdir", options(ROOT, "g")));
    assertEquals("Does not exist: g", error("deleteFile", options(ROOT, "g")));
    shadowOf(app.activity.getApplication()).checkActivities(true);
    assertEquals("This device has no system folder picker.", error("pickFolder", "{}"));
  }
}
