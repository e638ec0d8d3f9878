package app.ink;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import androidx.appcompat.widget.s_2;

import observable.FlagUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A notebook page with its images and timing fields. A time of -1 means the event has not
 * happened.
 */
public final class Page {
    public final ArrayList<ImageItem> images;
    public Notebook notebook;
    public Uri pageBackgroundUri;
    public long pageCreationTime;
    public int pageFlags;
    public Uri pageImageUri;
    public Uri pageLayerUri;
    public Bitmap pageRuntimeCache;
    public Bitmap pageThumbnail;
    public transient RectF pageVisibleBounds;
    public PointF positionOffset;
    public int pageSyncStatus;
    public Uri previewScaledPath;
    public Bitmap previewThumbnail;
    public long lastEditTime;
    public long lastSaveTime;
    public long lastTouchedTime;
    public long lastViewTime;
    public int layoutFormat;
    public long legacyId;
    @Deprecated
    public boolean legacyDirty;
    @Deprecated
    public int legacyFlags;
    public boolean pageEditedFlag;
    public boolean pageVisible;
    public int zOrder;
    public String pageTitle;
    public int pageNumber;
    @Deprecated
    public long pageSyncId;
    @Deprecated
    public long pageSyncTimestamp;
    public Uri thumbnailUri;
    public Bitmap renderBitmap;
    public List<PageElement> elements;

    public Page(Notebook notebook2) {
        this(-1, notebook2);
    }

    /**
     * The copy gets id -1, and deleted images are dropped. Copied images get id -1, while
     * positionOffset, pageVisibleBounds and previewScaledPath are shared with the source.
     */
    public static Page shallowCopy(Page page) {
        Page page2 = new Page(page.notebook);
        page2.positionOffset = page.positionOffset;
        if (page.hasImages()) {
            Iterator it = page.images.iterator();
            while (it.hasNext()) {
                ImageItem imageItem = new ImageItem(page2, -1, (ImageItem) it.next());
                if (!imageItem.deleted) {
                    page2.addImage(imageItem);
                }
            }
        }
        page2.pageVisibleBounds = page.pageVisibleBounds;
        page2.previewScaledPath = page.previewScaledPath;
        return page2;
    }

    /**
     * Keeps legacyId and image ids, and includes deleted images. Only the visible bounds are
     * duplicated, while offsets, bitmaps and the elements list are shared. Sync fields keep their
     * defaults.
     */
    public static Page deepCopy(Page page) {
        Notebook notebook2 = page.notebook;
        Page page2 = new Page(page.legacyId, notebook2);
        page2.layoutFormat = page.layoutFormat;
        page2.pageVisibleBounds = new RectF(page.pageVisibleBounds);
        page2.positionOffset = page.positionOffset;
        for (ImageItem imageItem : page.images) {
            ImageItem imageCopy = new ImageItem(page2, imageItem.pageImageId, imageItem);
            imageCopy.imageUri = imageItem.imageUri;
            page2.addImage(imageCopy);
        }
        page2.pageImageUri = page.pageImageUri;
        page2.pageCreationTime = page.pageCreationTime;
        page2.previewScaledPath = page.previewScaledPath;
        page2.pageFlags = page.pageFlags;
        page2.pageNumber = page.pageNumber;
        page2.pageThumbnail = page.pageThumbnail;
        page2.thumbnailUri = page.thumbnailUri;
        page2.previewThumbnail = page.previewThumbnail;
        page2.pageRuntimeCache = page.pageRuntimeCache;
        page2.pageBackgroundUri = page.pageBackgroundUri;
        page2.elements = page.elements;
        page2.pageLayerUri = page.pageLayerUri;
        page2.lastTouchedTime = page.lastTouchedTime;
        page2.lastSaveTime = page.lastSaveTime;
        page2.lastEditTime = page.lastEditTime;
        page2.lastViewTime = page.lastViewTime;
        return page2;
    }

    public final void addImage(ImageItem imageItem) {
        this.images.add(imageItem);
    }

    public final boolean hasImages() {
        return this.images.size() > 0;
    }

    /**
     * True when the page was saved at or after its last view, or when a render is pending and the
     * save is newer than the last edit.
     */
    public final boolean isSaveDue() {
        return (this.lastSaveTime != -1 && this.lastSaveTime >= this.lastViewTime) || (isPendingRender() && this.lastSaveTime != -1 && this.lastSaveTime > this.lastEditTime);
    }

    /**
     * A page touched at 500 and last viewed at 400 is pending. A page never touched (-1) never is.
     */
    public final boolean isPendingRender() {
        return this.lastTouchedTime != -1 && this.lastTouchedTime >= this.lastViewTime;
    }

    public final boolean needsUpdate() {
        return isPendingRender() || isSaveDue();
    }

    /**
     * Stores System.nanoTime(), so the times it is compared with need the same clock for the
     * comparison to mean anything.
     */
    public final void markTouched() {
        this.lastTouchedTime = System.nanoTime();
    }

    /**
     * Sets or clears the bits in mask i according to z.
     */
    public final void setStateFlag(int i, boolean z) {
        this.pageFlags = FlagUtils.mergeFlags(this.pageFlags, i, z);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Page.class.getSimpleName());
        sb.append("@");
        sb.append(Integer.toHexString(hashCode()));
        sb.append("{ number: ");
        sb.append(this.pageNumber);
        sb.append(", id: ");
        sb.append(this.legacyId);
        sb.append(", syncId: ");
        sb.append(this.pageSyncId);
        sb.append(", syncStatus: ");
        sb.append(s_2.l(this.pageSyncStatus));
        sb.append(", book id: ");
        sb.append(this.notebook != null ? Long.valueOf(this.notebook.id) : "N/A");
        return sb.toString();
    }

    public Page(long j, Notebook notebook2) {
        this.notebook = notebook2;
        this.legacyId = j;
        this.images = new ArrayList<>();
        this.pageCreationTime = System.currentTimeMillis();
        this.pageFlags = 0;
        this.lastTouchedTime = -1;
        this.lastSaveTime = -1;
        this.lastEditTime = -1;
        this.lastViewTime = -1;
        this.pageSyncId = -1;
        this.pageSyncTimestamp = -1;
        this.pageSyncStatus = 1;
        this.legacyFlags = 1;
        this.legacyDirty = true;
        this.pageVisible = true;
        this.pageTitle = null;
        this.zOrder = 0;
        this.pageEditedFlag = false;
    }
}
