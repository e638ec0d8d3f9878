/*
 * Contract for a bitmap cache keyed by Uri values derived from page id and pixel size, with
 * lookup, removal, storage, pending marks, store listeners and a pool for reusing bitmaps.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.net.Uri;

import app.bitmap2.BitmapPool;
import app.bitmap2.SetHolder;

import app.bitmap.BitmapListener;

public interface BitmapCache {
    BitmapPool getBitmapPool();

    SetHolder getAuxPool();

    Uri buildUri(int pageId, int bitmapWidth, int bitmapHeight);

    boolean contains(Uri uri);

    /**
     * Removes the entry and returns it; compare get, which leaves it cached.
     */
    Bitmap takeBitmap(Uri uri);

    /** The cached bitmap, left in the cache; null when absent or recycled. */
    Bitmap get(Uri uri);

    void store(Uri uri, Bitmap bitmap, boolean transientStorage);

    void putBitmap(Bitmap bitmap, Uri uri);

    void markPending(Uri uri);

    void clearPending();

    void clear();

    void addListener(BitmapListener listener);

    void removeListener(BitmapListener listener);
}
