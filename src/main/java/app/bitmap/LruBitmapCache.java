/*
 * Keeps page bitmaps in an Android LruCache, sized in kilobytes to a quarter of the heap limit and
 * keyed by Uri values from buildUri. A bitmap leaving through eviction or replacement goes to
 * bitmapPool for reuse unless its Uri was pinned by a non-transient store. Pending Uri values are
 * read again after every take, store and mark so they stay most recently used, and listeners hear
 * of each successful store.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import app.bitmap2.BitmapPool;
import app.bitmap2.SetHolder;

import app.bitmap.BitmapListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class LruBitmapCache implements BitmapCache {
    public final LruCache<Uri, Bitmap> lruCache;
    public final BitmapPool bitmapPool = new BitmapPool();
    public final SetHolder auxPool = new SetHolder(0);
    public final List<Uri> pendingUris = Collections.synchronizedList(new ArrayList());
    public final Set<Uri> pinnedUris = Collections.synchronizedSet(new HashSet());
    public ArrayList<BitmapListener> listeners;

    public LruBitmapCache(Context context) {
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / (long) 1024);
        int i = 4;
        // Both the limit and sizeOf are in kilobytes; a 256 MB heap limit gives 262144 / 4 = 65536
        // KB of cache.
        final int cacheSize = maxMemory / i;
        lruCache = new LruCache<Uri, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Uri key, Bitmap value) {
                Bitmap bitmap = value;
                // Return the size of the bitmap in kilobytes
                return bitmap.getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue, Bitmap newValue) {
                Uri uri = key;
                Bitmap bitmap = oldValue;
                super.entryRemoved(evicted, uri, bitmap, newValue);
                if (evicted) {
                    if (!pinnedUris.contains(uri)) {
                        bitmapPool.releaseBitmap(bitmap);
                    }
                }
            }
        };
        listeners = new ArrayList<BitmapListener>();
    }

    @Override
    public Uri buildUri(int pageId, int bitmapWidth, int bitmapHeight) {
        String arg1 = Integer.toString(pageId);
        Object[] array = new Object[2];
        array[0] = bitmapWidth;
        array[1] = bitmapHeight;
        // Page 3 at 800 by 600 gives scheme resource, scheme-specific part 3 and fragment
        // w=800&h=600, so each size of a page is its own entry.
        return Uri.fromParts("resource", arg1, String.format("w=%d&h=%d", array));
    }

    @Override
    public BitmapPool getBitmapPool() {
        return bitmapPool;
    }

    @Override
    public SetHolder getAuxPool() {
        return auxPool;
    }

    @Override
    public void clearPending() {
        pendingUris.clear();
    }

    @Override
    public void clear() {
        // Unpinning first means evictAll hands every bitmap to bitmapPool; pending Uri values are
        // dropped last.
        pinnedUris.clear();
        synchronized (lruCache) {
            lruCache.evictAll();
        }

        clearPending();
    }

    @Override
    public boolean contains(Uri uri) {
        boolean result = false;
        if (uri != null) {
            LruCache<Uri, Bitmap> lruCache = this.lruCache;
            synchronized(lruCache) {
                // LruCache.get also moves the entry to most recently used, so a check counts as a
                // use; a recycled bitmap is reported absent.
                Bitmap bitmap = (Bitmap)lruCache.get(uri);
                if (bitmap != null && !bitmap.isRecycled()) {
                    result = true;
                }

                return result;
            }
        }

        return false;
    }

    @Override
    public Bitmap get(Uri uri) {
        if (uri == null) {
            return null;
        }
        Bitmap bitmap;
        synchronized (lruCache) {
            bitmap = lruCache.get(uri);
        }
        return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
    }

    @Override
    public Bitmap takeBitmap(Uri uri) {
        Bitmap bitmap = null;
        if (uri != null) {
            Bitmap oldBitmap = null;
            LruCache<Uri, Bitmap> lruCache = this.lruCache;
            synchronized(lruCache) {
                // remove does not report an eviction, so the bitmap goes to the caller rather than
                // to bitmapPool; a recycled one is dropped and null returned.
                oldBitmap = (Bitmap)this.lruCache.remove(uri);
            }

            bitmap = oldBitmap;
            if (oldBitmap != null && oldBitmap.isRecycled()) {
                bitmap = null;
            }

            touchPending();
        }

        return bitmap;
    }

    @Override
    public void store(Uri uri, Bitmap bitmap, boolean transientStorage) {
        // A null Uri, a null bitmap or a recycled bitmap makes the call do nothing, with no
        // listener callback.
        if (uri != null && bitmap != null && !bitmap.isRecycled()) {
            Bitmap oldBitmap;
            LruCache<Uri, Bitmap> lruCache = this.lruCache;
            synchronized(lruCache) {
                oldBitmap = (Bitmap)this.lruCache.put(uri, bitmap);
            }

            // put returns the previous value; it goes to the pool only if it is a different object
            // and the Uri is not pinned, so storing the same bitmap twice releases nothing.
            if (oldBitmap != bitmap && !pinnedUris.contains(uri)) {
                bitmapPool.releaseBitmap(oldBitmap);
            }

            // Pinning comes after the release check, so a first non-transient store still releases
            // the bitmap it replaces; later replacements under this Uri do not, until clear.
            if (!transientStorage) {
                pinnedUris.add(uri);
            }

            touchPending();
            Iterator<BitmapListener> iterator = listeners.iterator();

            while(iterator.hasNext()) {
                BitmapListener l = (BitmapListener)iterator.next();
                l.onBitmapStored(uri);
            }

        }
    }

    @Override
    public void putBitmap(Bitmap bitmap, Uri uri) {
        // Always transient, so this path never pins the Uri.
        store(uri, bitmap, true);
    }

    @Override
    public void markPending(Uri uri) {
        if (uri != null) {
            pendingUris.add(uri);
            touchPending();
        }

    }

    @Override
    public void addListener(BitmapListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<BitmapListener>();
        }

        listeners.add(listener);
    }

    @Override
    public void removeListener(BitmapListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }

    }

    /**
     * Each LruCache.get on a pending Uri marks it most recently used, moving it to the back of the
     * eviction order; the list lock is held because iterating a synchronized list needs it.
     */
    public void touchPending() {
        List<Uri> pending = pendingUris;
        synchronized(pending) {
            Iterator<Uri> iterator = pendingUris.iterator();

            while(iterator.hasNext()) {
                Uri e = (Uri)iterator.next();
                lruCache.get(e);
            }

        }
    }
}
