// Stands in for a device's MediaStore (the system's media provider, authority "media") under
// Robolectric, which has none: AppHost registers it. A row inserted into a collection gets a file
// in shared storage at RELATIVE_PATH/DISPLAY_NAME (" (n)" added when the name is taken) that
// openFile opens; update and query work on the row's columns, delete drops the row and its file.
package com.velsatia.tube.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaProvider extends ContentProvider {
  private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
  private final AtomicLong next = new AtomicLong();

  @Override public boolean onCreate() { return true; }

  @Override public Uri insert(Uri collection, ContentValues v) {
    File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaColumns.RELATIVE_PATH));
    String name = v.getAsString(MediaColumns.DISPLAY_NAME);
    int dot = name.lastIndexOf('.');
    File f = new File(dir, name);
    for (int n = 1; f.exists(); n++) f = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
    try {
      dir.mkdirs();
      if (!f.createNewFile()) return null;
    } catch (IOException e) { return null; }
    ContentValues row = new ContentValues(v);
    row.put(MediaColumns.DATA, f.getPath());
    row.put(MediaColumns.DISPLAY_NAME, f.getName());
    long id = next.incrementAndGet();
    rows.put(id, row);
    return ContentUris.withAppendedId(collection, id);
  }

  @Override public int update(Uri uri, ContentValues v, String where, String[] args) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) return 0;
    // Only the row changes here: a new DISPLAY_NAME or RELATIVE_PATH leaves the file in place,
    // whereas Android's MediaStore moves the file to match.
    row.putAll(v);
    return 1;
  }

  @Override public int delete(Uri uri, String where, String[] args) {
    ContentValues row = rows.remove(ContentUris.parseId(uri));
    if (row == null) return 0;
    new File(row.getAsString(MediaColumns.DATA)).delete();
    return 1;
  }

  /**
   * The selection and sort order are ignored, and only the row whose id ends the URI comes back,
   * unlike MediaStore, which filters a whole collection by the selection.
   */
  @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    MatrixCursor c = new MatrixCursor(projection);
    if (row != null) {
      Object[] r = new Object[projection.length];
      for (int i = 0; i < r.length; i++) r[i] = row.get(projection[i]);
      c.addRow(r);
    }
    return c;
  }

  @Override public String getType(Uri uri) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    return row == null ? null : row.getAsString(MediaColumns.MIME_TYPE);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    if (row == null) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(row.getAsString(MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
  }
}
