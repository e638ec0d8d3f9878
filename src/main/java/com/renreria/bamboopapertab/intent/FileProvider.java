/*
 * Restricts what the superclass content provider will answer: both query overloads return null
 * unless the caller names a projection made only of the display-name and size columns, and pass
 * accepted queries through unchanged.
 */
package com.renreria.bamboopapertab.intent;

import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

public class FileProvider extends android.support.v4.a.b_2 {
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // A null projection is refused rather than expanded to all columns; an empty array passes,
    // since the check finds nothing to reject.
    if (projection == null || !isProjectionAllowed(projection)) return null;
    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
    if (projection == null || !isProjectionAllowed(projection)) return null;
    return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
  }

  // Only the display name and size columns may be queried.
  private boolean isProjectionAllowed(String[] projection) {
    for (String p : projection) {
      if (!p.equals(OpenableColumns.DISPLAY_NAME) && !p.equals(OpenableColumns.SIZE)) return false;
    }
    return true;
  }
}
