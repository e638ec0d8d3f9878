/*
 * FileProvider whose two query overloads answer only when a projection is given and every column
 * in it is the display name or the size column. Any other request gets null instead of a cursor.
 */
package com.renreria.bamboopapertab.intent;

import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

/**
 * Sub-class of {@link provider.FileUriResolver} whose query methods only answer projections
 * made of the "_display_name" and "_size" columns; any other projection yields null.
 */
public class IntentChooserFileProvider extends FileProvider {

    /**
     * An empty array passes, because no column fails the check. The match is exact and
     * case-sensitive, and a null entry throws NullPointerException.
     */
    public static boolean isProjectionSupported(String[] projection) {
        for (String column : projection) {
            if (!column.equals(OpenableColumns.DISPLAY_NAME) && !column.equals(OpenableColumns.SIZE)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null projection is refused with null here and never reaches FileProvider.
        if (projection != null && isProjectionSupported(projection)) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        if (projection != null && isProjectionSupported(projection)) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
        }

        return null;
    }
}
