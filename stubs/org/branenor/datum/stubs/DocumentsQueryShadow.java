package org.branenor.datum.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for what Android's ContentResolver does and Robolectric's does not: a query is handed
 * to a DocumentsProvider in the Bundle form, the only form that DocumentsProvider accepts.
 */
@Implements(ContentResolver.class)
public class DocumentsQueryShadow extends ShadowContentResolver {

  @Implementation
  @Override
  protected Cursor query(
      Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    ContentProvider provider = getProvider(uri);
    if (provider instanceof DocumentsProvider) {
      return provider.query(uri, projection,
          ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }
}
