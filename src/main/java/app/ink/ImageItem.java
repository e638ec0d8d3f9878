/*
 * Holds one image placed on a page: its position, size, rotation, scale and stacking order, plus
 * its database id, sync state and the Page it belongs to. The copy constructor duplicates the
 * placement when a page is copied.
 */
package app.ink;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;

import androidx.appcompat.widget.SyncStatusCodes;

public final class ImageItem {
    /**
     * Transient, like loaded, so Java serialization skips the decoded bitmap and the loaded flag.
     */
    public transient Bitmap bitmap;
    public boolean deleted;
    public Uri imageUri;
    public transient boolean loaded;
    public long pageImageId;
    public Page pageObject;
    public PointF position;
    public String extension;
    public long syncId;
    public int syncStatus;
    public float height;
    public float rotation;
    public float scale;
    public int zOrder;
    public float width;

    public ImageItem(Page page) {
        // -1 as the id marks an image that has not yet been assigned one.
        this(page, -1);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("image ");
        sb.append(String.valueOf(this.pageImageId));
        sb.append(", syncId ");
        sb.append(String.valueOf(this.syncId));
        sb.append(", syncStatus ");
        sb.append(SyncStatusCodes.name(this.syncStatus));
        sb.append(" @ ");
        sb.append(this.pageObject);
        return sb.toString();
    }

    /**
     * New items start at scale 1, position (0,0), sync id -1 and sync status 1; rotation, size and
     * zOrder keep Java's zero defaults.
     */
    public ImageItem(Page page, long j) {
        this.pageImageId = j;
        this.position = new PointF();
        this.scale = 1.0f;
        this.deleted = false;
        this.pageObject = page;
        this.syncId = -1;
        this.syncStatus = 1;
    }

    /**
     * Copies only placement, size and extension. The id comes from j, sync fields take fresh
     * defaults, imageUri is not copied, and the bitmap is left null to be loaded again.
     */
    public ImageItem(Page page, long j, ImageItem imageItem) {
        this(page, j);
        // A new PointF is made so moving the copy does not move the source.
        this.position = new PointF(imageItem.position.x, imageItem.position.y);
        this.rotation = imageItem.rotation;
        this.scale = imageItem.scale;
        this.zOrder = imageItem.zOrder;
        this.extension = imageItem.extension;
        this.width = imageItem.width;
        this.height = imageItem.height;
        this.bitmap = null;
        this.deleted = imageItem.deleted;
    }
}
