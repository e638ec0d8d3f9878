/*
 * Builds ContentValues rows for the page table. pageSyncValues fills only the sync columns.
 * pageValues fills the content columns, and when sync info is wanted it starts from
 * pageSyncValues's map, so one map carries both sets of columns.
 */
package app.pageutil;

import android.content.ContentValues;
import android.graphics.PointF;

import app.ink.Page;
import app.storage.CursorUtils;

/**
 * Row values of the "page" table. The image layer center is stored as "{x,y}", the form
 * CursorUtils.COORDINATE_PATTERN reads back.
 */
public final class PageValues {

    private PageValues() {
    }

    /**
     * Both flag sets are stored in the form that SyncStatusCodes.toStored returns, not as given.
     */
    public static ContentValues pageSyncValues(long syncId, long vectorsSyncId, int syncFlags, int vecGraphicsSyncFlags,
            boolean uploadSnapshot, String nimbusId, int nimbusVersion) {
        ContentValues values = new ContentValues();
        values.put("sync_id", syncId);
        values.put("vectors_sync_id", vectorsSyncId);
        values.put("sync_flags", androidx.appcompat.widget.SyncStatusCodes.toStored(syncFlags));
        values.put("vec_graphics_sync_flags", androidx.appcompat.widget.SyncStatusCodes.toStored(vecGraphicsSyncFlags));
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        values.put("sync_upload_snapshot", uploadSnapshot ? 1 : 0);
        values.put("nimbus_id", nimbusId);
        values.put("nimbus_version", nimbusVersion);
        return values;
    }

    /**
     * withSyncInfo adds the sync columns, as a new row needs them.
     */
    public static ContentValues pageValues(Page page, boolean withSyncInfo) {
        // Without sync info the map has no sync columns, so an update made with it leaves those
        // stored columns unchanged.
        ContentValues values = withSyncInfo
                ? pageSyncValues(page.syncIdLegacy, page.vectorsSyncId, page.syncStatus, page.vecGraphicsSyncFlags,
                        page.uploadSnapshot, page.nimbusId, page.nimbusVersion)
                : new ContentValues();
        values.put("index_in_book", page.number);
        values.put("last_modified_date", page.lastModified);
        // The page must have a book; a null book throws NullPointerException here.
        values.put("book_id", page.book.id);
        values.put("flags", page.flags);
        CursorUtils.putUri(values, "thubm_uri", page.thumbUri);
        CursorUtils.putUri(values, "snapshot_uri", page.snapshotUri);
        CursorUtils.putUri(values, "legacy_image_uri", page.legacyImageUri);
        CursorUtils.putUri(values, "vector_graphics_uri", page.vectorGraphicsUri);
        CursorUtils.putUri(values, "raster_graphics_uri", page.rasterGraphicsUri);
        PointF center = page.imageLayerCenter;
        if (center != null) {
            // Example: a center of (12.5, 40) is stored as "{12.5,40.0}", since Java prints each
            // float with its decimal part.
            values.put("image_layer_center", "{" + center.x + "," + center.y + "}");
        } else {
            // An explicit NULL, rather than a missing key, makes an update clear a center stored
            // earlier.
            values.putNull("image_layer_center");
        }
        values.put("image_cache_generated", page.imageCacheGenerated ? 1 : 0);
        values.put("deleted", page.deleted ? 1 : 0);
        return values;
    }
}
