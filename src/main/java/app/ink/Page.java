/*
 * Holds one page of a notebook: its images, timestamps, file URIs, cached bitmaps and sync state.
 * The constructor sets every timestamp to -1, meaning not yet set, and isPendingRender, isSaveDue
 * and needsUpdate compare these values to decide whether the page needs rendering or saving.
 * shallowCopy builds a new page with id -1 that holds copies of the live images. deepCopy keeps
 * the ids and most fields, but shares bitmaps, strokes and elements with the source.
 */
package app.ink;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import androidx.appcompat.widget.SyncStatusCodes;

import observable.FlagUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Page {
    /**
     * Images created in the copy methods point back to the new page through pageObject.
     */
    public final ArrayList<ImageItem> images;
    public Notebook notebook;
    public Uri backgroundUri;
    public long creationTime;
    public int flags;
    public Uri imageUri;
    public Uri overlayUri;
    public Bitmap cacheBitmap;
    public Bitmap thumbnail;
    public transient RectF bounds;
    public PointF offset;
    public int syncStatus;
    public Uri previewUri;
    public Bitmap previewThumbnail;
    public long lastChangedTime;
    public long lastSavedTime;
    public long lastTouchedTime;
    public long lastViewedTime;
    public int layout;
    public long id;
    @Deprecated
    public boolean legacyDirty;
    @Deprecated
    public int legacyFlags;
    public boolean pageEditedFlag;
    public boolean imageCacheGenerated;
    public int zIndex;
    public String title;
    public int number;
    @Deprecated
    public long syncIdLegacy;
    @Deprecated
    public long vectorsSyncId;
    public Uri thumbnailUri;
    public Bitmap renderedBitmap;
    public List<PageElement> elements;
    /**
     * Set to the same notebook as the notebook field by the constructor.
     */
    public Notebook book;
    public List<StrokeInfo> strokes;
    public long lastModified;
    public int vecGraphicsSyncFlags;
    public int indexInBook;
    public boolean uploadSnapshot;
    public boolean deleted;
    public String nimbusId;
    public int nimbusVersion;
    public PointF imageLayerCenter;
    public Uri thumbUri;
    public Uri snapshotUri;
    public Uri legacyImageUri;
    public Uri vectorGraphicsUri;
    public Uri rasterGraphicsUri;
    public Uri uriU;
    public Uri uriV;
    public Uri sourceUri;

    public Page(Notebook notebook2) {
        // -1 stands for an unassigned id, as in shallowCopy.
        this(-1, notebook2);
    }

    /**
     * The copy gets id -1, and deleted images are dropped. Copied images get id -1, while
     * offset, bounds and previewUri are shared with the source.
     */
    public static Page shallowCopy(Page page) {
        Page page2 = new Page(page.notebook);
        page2.offset = page.offset;
        if (page.hasImages()) {
            Iterator it = page.images.iterator();
            while (it.hasNext()) {
                // The copy constructor carries over the deleted flag, so checking the copy filters
                // out the source's deleted images.
                ImageItem imageItem = new ImageItem(page2, -1, (ImageItem) it.next());
                if (!imageItem.deleted) {
                    page2.addImage(imageItem);
                }
            }
        }
        page2.bounds = page.bounds;
        page2.previewUri = page.previewUri;
        return page2;
    }

    /**
     * Keeps id and image ids, and includes deleted images. Only the visible bounds are
     * duplicated, while offsets, bitmaps and the elements list are shared. Sync fields keep their
     * defaults.
     */
    public static Page deepCopy(Page page) {
        Notebook notebook2 = page.notebook;
        Page page2 = new Page(page.id, notebook2);
        page2.layout = page.layout;
        page2.bounds = new RectF(page.bounds);
        page2.offset = page.offset;
        for (ImageItem imageItem : page.images) {
            ImageItem imageCopy = new ImageItem(page2, imageItem.pageImageId, imageItem);
            // The copy constructor leaves imageUri unset, so it is assigned here to keep the
            // image's file.
            imageCopy.imageUri = imageItem.imageUri;
            page2.addImage(imageCopy);
        }
        page2.imageUri = page.imageUri;
        page2.creationTime = page.creationTime;
        page2.previewUri = page.previewUri;
        page2.flags = page.flags;
        page2.number = page.number;
        page2.thumbnail = page.thumbnail;
        page2.thumbnailUri = page.thumbnailUri;
        page2.previewThumbnail = page.previewThumbnail;
        page2.cacheBitmap = page.cacheBitmap;
        page2.renderedBitmap = page.renderedBitmap;
        page2.strokes = page.strokes;
        page2.backgroundUri = page.backgroundUri;
        page2.elements = page.elements;
        page2.overlayUri = page.overlayUri;
        page2.lastTouchedTime = page.lastTouchedTime;
        page2.lastSavedTime = page.lastSavedTime;
        page2.lastChangedTime = page.lastChangedTime;
        page2.lastViewedTime = page.lastViewedTime;
        page2.thumbUri = page.thumbUri;
        page2.snapshotUri = page.snapshotUri;
        page2.legacyImageUri = page.legacyImageUri;
        page2.vectorGraphicsUri = page.vectorGraphicsUri;
        page2.rasterGraphicsUri = page.rasterGraphicsUri;
        return page2;
    }

    public final void addImage(ImageItem imageItem) {
        this.images.add(imageItem);
    }

    public final boolean hasImages() {
        return this.images.size() > 0;
    }

    public final boolean isSaveDue() {
        // Both parts need a save time. Example: saved 100 and viewed 50 is due by the first part;
        // saved 40, viewed 50, changed 30 and touched 60 is due only through the second part,
        // since 60 >= 50 makes a render pending and 40 > 30.
        return (this.lastSavedTime != -1 && this.lastSavedTime >= this.lastViewedTime) || (isPendingRender() && this.lastSavedTime != -1 && this.lastSavedTime > this.lastChangedTime);
    }

    public final boolean isPendingRender() {
        // An unset view time of -1 counts as older than any touch, so a page that was touched but
        // never viewed is pending.
        return this.lastTouchedTime != -1 && this.lastTouchedTime >= this.lastViewedTime;
    }

    public final boolean needsUpdate() {
        return isPendingRender() || isSaveDue();
    }

    public final void markTouched() {
        // System.nanoTime is a monotonic reading, not a wall-clock time like creationTime.
        this.lastTouchedTime = System.nanoTime();
    }

    public final void setStateFlag(int i, boolean z) {
        this.flags = FlagUtils.mergeFlags(this.flags, i, z);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Page.class.getSimpleName());
        sb.append("@");
        sb.append(Integer.toHexString(hashCode()));
        sb.append("{ number: ");
        sb.append(this.number);
        sb.append(", id: ");
        sb.append(this.id);
        sb.append(", syncId: ");
        sb.append(this.syncIdLegacy);
        sb.append(", syncStatus: ");
        sb.append(SyncStatusCodes.name(this.syncStatus));
        sb.append(", book id: ");
        // Uses N/A when the page has no notebook, so logging a detached page does not throw.
        sb.append(this.notebook != null ? Long.valueOf(this.notebook.id) : "N/A");
        return sb.toString();
    }

    /**
     * New pages start with sync status and legacy flags of 1 and legacyDirty true;
     * Notebook.resetPageStates later sets the first two to 3 and clears legacyDirty. Every time
     * field starts at -1, meaning unset.
     */
    public Page(long j, Notebook notebook2) {
        this.notebook = notebook2;
        this.book = notebook2;
        this.id = j;
        this.images = new ArrayList<>();
        this.creationTime = System.currentTimeMillis();
        this.flags = 0;
        this.lastTouchedTime = -1;
        this.lastSavedTime = -1;
        this.lastChangedTime = -1;
        this.lastViewedTime = -1;
        this.syncIdLegacy = -1;
        this.vectorsSyncId = -1;
        this.syncStatus = 1;
        this.vecGraphicsSyncFlags = 1;
        this.legacyFlags = 1;
        this.legacyDirty = true;
        this.imageCacheGenerated = true;
        this.title = null;
        this.zIndex = 0;
        this.pageEditedFlag = false;
    }
}
