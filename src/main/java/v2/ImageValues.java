package v2;

import android.content.ContentValues;

import app.ink.ImageItem;
import app.storage.CursorUtils;

/**
 * Row values of the "page_image" table. flags holds the deleted marker (1).
 */
public final class ImageValues {

    private ImageValues() {
    }

    /**
     * withSyncInfo adds the sync columns, as a new row needs them.
     */
    public static ContentValues toContentValues(ImageItem image, boolean withSyncInfo) {
        ContentValues values = new ContentValues();
        if (withSyncInfo) {
            values.put("sync_id", image.syncId);
            values.put("sync_status", androidx.appcompat.widget.SyncStatusCodes.toStored(image.syncStatus));
        }
        CursorUtils.putUri(values, "uri", image.imageUri);
        values.put("page_id", image.pageObject.id);
        values.put("position_x", image.position.x);
        values.put("position_y", image.position.y);
        values.put("rotation", image.rotation);
        values.put("scale", image.scale);
        values.put("z_order", image.zOrder);
        values.put("flags", image.deleted ? 1 : 0);
        values.put("width", image.width);
        values.put("height", image.height);
        return values;
    }
}
