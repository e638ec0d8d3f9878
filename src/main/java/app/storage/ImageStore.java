/*
 * Contract for saving and loading page data, bitmaps and raw buffers at uris, with callback-based
 * async variants and queries on readiness, free space, page caches and temp files.
 */
package app.storage;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

import app.ink.Page;

import java.nio.ByteBuffer;

public interface ImageStore {

    boolean isReady();

    boolean saveImage(PageData page, float preferredSnapshotSize, Uri... uris);

    PageData loadImage(Uri uri, float preferredSnapshotSize, RectF viewportSize);

    boolean removeImage(Uri uri);

    boolean saveBitmap(Bitmap bitmap, Uri... uris);

    /**
     * Unlike the other saves, the buffer save returns nothing and reports its outcome through the
     * batch callback.
     */
    void saveBuffer(ByteBuffer data, BatchCallback callback, Uri... uris);

    Bitmap loadBitmap(Uri uri);

    void loadBitmapAsync(Uri uri, ImageCallback callback);

    boolean hasFreeSpace(long free);

    void saveBitmapSnapshot(Bitmap bitmap, Uri... uris);

    void clearPageCache(Page page);

    boolean isTempFile(Uri uri);

    void prepareFile(Uri uri);

    void deleteFileAsync(Uri uri);

    interface ImageCallback {

        void onImageSaved(Uri uri, Object object);

        void onImageReady(Uri uri);
    }

    interface BatchCallback {
        /**
         * @param uris   - array of file uris
         * @param result - result of the batch
         */
        void onBatchSaved(Uri[] uris, Object result);

        /**
         * Reports the uris of a batch that was deleted.
         */
        void onBatchDeleted(Uri[] uris);
    }
}
