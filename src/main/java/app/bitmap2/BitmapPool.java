/*
 * Keeps a pool of mutable bitmaps, held through weak references, so pixel memory can be reused
 * instead of allocated again. Callers return bitmaps with releaseBitmap and take them with
 * obtainBitmap. obtainBitmap asks findReusableBitmap for a same-sized ARGB_8888 entry and creates
 * a new bitmap only when none fits; copyBitmap builds on obtainBitmap. A bitmap that is handed out
 * is removed from the shared synchronized set, so one entry is not given to two callers.
 */
package app.bitmap2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class BitmapPool {
    /**
     * Weak references let the garbage collector reclaim pooled bitmaps that nothing else holds;
     * cleared entries are purged lazily during lookup.
     */
    public Set<WeakReference<Bitmap>> bitmaps;

    public BitmapPool() {
        this.bitmaps = Collections.synchronizedSet(new HashSet<>());
    }

    public final Bitmap findReusableBitmap(BitmapFactory.Options options) {
        Set<WeakReference<Bitmap>> set = bitmaps;
        Bitmap reusable = null;
        if (set == null || set.isEmpty()) {
            return null;
        }
        // A synchronized set's iterator is not locked by itself, so the whole scan holds the set's
        // monitor.
        synchronized (bitmaps) {
            Iterator<WeakReference<Bitmap>> it = bitmaps.iterator();
            while (it.hasNext()) {
                Bitmap candidate = it.next().get();
                if (candidate == null || !candidate.isMutable()) {
                    // Drop cleared or immutable entries from the pool.
                    it.remove();
                    if (candidate != null) {
                        candidate.recycle();
                    }
                    continue;
                }
                // The target is the size after subsampling, using integer division: outWidth 1001
                // with inSampleSize 2 needs width 500. An inSampleSize of zero throws
                // ArithmeticException.
                int width = options.outWidth / options.inSampleSize;
                int height = options.outHeight / options.inSampleSize;
                if (candidate.getWidth() == width && candidate.getHeight() == height
                        && candidate.getConfig() == Bitmap.Config.ARGB_8888) {
                    // Clears leftover pixels to transparent; once removed from the set, the caller
                    // owns the bitmap until it is released again.
                    candidate.eraseColor(0);
                    it.remove();
                    reusable = candidate;
                    break;
                }
            }
            return reusable;
        }
    }

    public final Bitmap copyBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = bitmap.getHeight();
        options.outWidth = bitmap.getWidth();
        options.inScaled = false;
        // A sample size of 1 makes the requested size equal the source's, so the drawing below
        // covers the whole target.
        options.inSampleSize = 1;
        Bitmap obtainBitmap = obtainBitmap(options);
        if (obtainBitmap == null) {
            return bitmap.copy(bitmap.getConfig(), true);
        }
        obtainBitmap.eraseColor(0);
        new Canvas(obtainBitmap).drawBitmap(bitmap, 0.0f, 0.0f, null);
        return obtainBitmap;
    }

    public final Bitmap obtainBitmap(BitmapFactory.Options options) {
        Bitmap findReusableBitmap = findReusableBitmap(options);
        if (findReusableBitmap == null) {
            findReusableBitmap = Bitmap.createBitmap(options.outWidth / options.inSampleSize, options.outHeight / options.inSampleSize, Bitmap.Config.ARGB_8888);
        }
        return findReusableBitmap;
    }

    public final void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (!bitmap.isMutable()) {
                bitmap.recycle();
            } else {
                bitmaps.add(new WeakReference<>(bitmap));
            }
        }
    }
}
