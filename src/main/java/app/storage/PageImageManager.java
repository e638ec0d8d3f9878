/*
 * Coordinates loading and saving of page images. A load gathers decode tasks in a
 * PageBitmapLoader. onBitmapsReady runs them on the file storage pool, and finishLoad copies the
 * results into the Page, notifies the PageListeners and starts the next loader in pendingLoads. A
 * save is a UriGroupWaiter at the head of waitingLoads. savePage takes the page's write lock and
 * submits save tasks to a four-thread executor. onSaveFinished releases that lock, updates the
 * page's times, notifies the listeners, recycles the copy's bitmaps and starts the next queued
 * save. Both queues are guarded by their own monitors, and the per-page locks come from lockMap.
 */
package app.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.bitmap.BitmapCache;
import app.brush.config.ToolsetLoader;
import app.source.ImageSource;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.ink.ImageItem;
import app.ink.Page;
import app.storage.SaveTask;

public final class PageImageManager implements PageBitmapLoader.LoadCallback, UriGroupWaiter.Completion {
    public Context context;
    public float density;
    public final FileStorage2 filePersistence;
    public final Handler handler;
    /**
     * Holds PageListener objects, which both finishLoad and onSaveFinished notify from last to
     * first.
     */
    public ArrayList loadingRequests;
    /**
     * savePage submits its tasks here, so up to four file writes run at once.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Cleared in onSaveFinished once no save is waiting.
     */
    public boolean paused;
    public final PathResolver pathResolver;
    public final DataPersistence dataPersistence;
    /**
     * Queue of UriGroupWaiter saves; onSaveFinished marks its head as started and saves it next.
     */
    public final ArrayList waitingLoads = new ArrayList<>();
    /**
     * Queue of PageBitmapLoader loads; finishLoad starts its head after each completed load.
     */
    public final ArrayList pendingLoads = new ArrayList<>();
    /**
     * Cleared in finishLoad once no load is pending.
     */
    public boolean dirty;
    /**
     * Callback for cacheOrLoad: a decoded bitmap is put in the cache under its uri, and a failure
     * is ignored.
     */
    public final ImageStore.ImageCallback loadCallback = new ImageStore.ImageCallback() {
        @Override // app.storage.ImageStore.ImageCallback
        public final void onImageSaved(Uri uri, Object data) {
            Bitmap bitmap = (Bitmap) data;
            BitmapCache b = PageImageManager.this.bitmapCache;
            b.putBitmap(bitmap, uri);
        }

        @Override // app.storage.ImageStore.ImageCallback
        public final void onImageReady(Uri uri) {
        }
    };
    public final KeyedLockPool<Long> lockMap;
    public final BitmapCache bitmapCache;
    public final ToolsetLoader toolManager;

    public PageImageManager(Context context) {
        // The collaborators are looked up by service name, so the context must supply each of
        // these names.
        this.density = context.getResources().getDisplayMetrics().density;
        this.filePersistence = (FileStorage2) context.getSystemService("filePersistenceManager");
        this.bitmapCache = (BitmapCache) context.getSystemService("bitmapCacheManager");
        this.pathResolver = (PathResolver) context.getSystemService("pathResolver");
        this.toolManager = (ToolsetLoader) context.getSystemService("ToolManager");
        this.dataPersistence = (DataPersistence) context.getSystemService("dataPersistenceManager");
        this.loadingRequests = new ArrayList();
        this.lockMap = new KeyedLockPool<>();
        this.context = context;
        // A main-looper handler lets savePage and unlockWrite run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void loadPageBitmap(Uri uri, Bitmap bitmap, PageBitmapLoader pageRequest) {
        if (uri == null) {
            throw new RuntimeException("uri null");
        }
        // A bitmap already in hand completes the thumb request at once with state 4. Otherwise a
        // decode task is only queued on the loader, and onBitmapsReady runs it later.
        if (bitmap != null) {
            pageRequest.updateThumb(uri, bitmap, 4);
            return;
        }
        BitmapFactory.Options opt = this.filePersistence.createBitmapOptions(uri);
        File file = this.filePersistence.resolver.toFile(uri);
        ImageLoadTask.BitmapDecodeTask task = new ImageLoadTask.BitmapDecodeTask(uri, file, pageRequest, opt);
        pageRequest.tasks.add(task);
    }

    public final void cacheOrLoad(Bitmap bitmap, Uri uri) {
        // A null uri does nothing. A given bitmap is cached directly; otherwise the file is
        // decoded on the storage pool.
        if (uri != null) {
            if (bitmap != null) {
                this.bitmapCache.putBitmap(bitmap, uri);
            } else {
                FileStorage2 storage = this.filePersistence;
                ImageStore.ImageCallback callback = this.loadCallback;
                File file = storage.resolver.toFile(uri);
                BitmapFactory.Options opt = storage.createBitmapOptions(uri);
                boolean scheduled;
                if (opt != null) {
                    ImageLoadTask.BitmapDecodeTask task = new ImageLoadTask.BitmapDecodeTask(uri, file, callback, opt);
                    storage.threadPool.execute(task);
                    scheduled = true;
                } else {
                    scheduled = false;
                }
                // When createBitmapOptions returns null, no decode is scheduled and the callback
                // is told at once with null data.
                if (!scheduled) {
                    callback.onImageSaved(uri, null);
                }
            }
        }
    }

    public final void onSaveFinished(UriGroupWaiter pageRequest, boolean trim) {
        // postSavePage runs savePage on the main thread, so the matching unlock is run on that
        // thread too.
        if (Thread.currentThread().equals(this.handler.getLooper().getThread())) {
            unlockWrite(pageRequest.request.id);
        } else {
            this.handler.post(() -> unlockWrite(pageRequest.request.id));
        }
        UriGroupWaiter nextWaiter = null;
        boolean success;
        synchronized (this.waitingLoads) {
            // remove returns false when the waiter was not queued. The times are then left alone
            // and the listeners are not told.
            success = this.waitingLoads.remove(pageRequest);
            if (success) {
                // With trim, lastChangedTime takes lastViewedTime; without it, both are reset to
                // -1.
                if (trim) {
                    pageRequest.request.lastChangedTime = pageRequest.request.lastViewedTime;
                } else {
                    pageRequest.request.lastChangedTime = -1L;
                    pageRequest.request.lastViewedTime = -1L;
                }
            }
            // An empty queue clears paused. Otherwise the head is marked started and saved at the
            // end of this method.
            if (this.waitingLoads.isEmpty()) {
                this.paused = false;
            } else {
                nextWaiter = (UriGroupWaiter) this.waitingLoads.get(0);
                if (nextWaiter != null) {
                    nextWaiter.started = true;
                }
            }
        }
        if (success) {
            Page p = pageRequest.request;
            int i = this.loadingRequests.size();
            while (true) {
                i--;
                if (i < 0) {
                    break;
                }
                PageListener listener = (PageListener) this.loadingRequests.get(i);
                // The listeners get the same trim flag that decided the times above.
                listener.onPageChanged(p, trim);
            }
        }
        // The copy's bitmaps go back to the pool and its strokes are dropped whether or not the
        // waiter was found in the queue.
        recycleBitmaps(pageRequest.requestCopy);
        // preferLocal triggers a sync request to the cloud service.
        if (pageRequest.preferLocal) {
            android.support.v4.media.ResourceParser.cloudService(this.context).requestSync();
        }
        // Off the main thread, the unlock above is posted before this next save, and the handler
        // runs posts in order. The lock is therefore released before the next savePage tries to
        // take one.
        if (nextWaiter != null) {
            postSavePage(nextWaiter);
        }
    }

    public final void onBitmapsReady(PageBitmapLoader pageRequest) {
        // If every request has already finished, the load completes at once. Otherwise each queued
        // task runs on the file storage pool, and its result comes back through the loader's
        // callbacks.
        if (pageRequest.isComplete()) {
            finishLoad(pageRequest);
            return;
        }
        Iterator<ImageLoadTask> it = pageRequest.tasks.iterator();
        while (it.hasNext()) {
            ImageLoadTask loadTask = it.next();
            this.filePersistence.threadPool.execute(loadTask);
        }
    }

    public final boolean needsReload(ImageRequest item, Uri newUri) {
        // For a loaded item (state 4), the result is whether its file could be moved to newUri.
        // Otherwise the result is true only for state 1; for example, state 5 gives false.
        if (item.state == 4) {
            return FileUtils.moveFile(this.pathResolver.toFile(item.uri), this.pathResolver.toFile(newUri));
        }
        return item.state == 1;
    }

    public final void finishLoad(PageBitmapLoader pageRequest) {
        Page p;
        PageBitmapLoader nextLoad;
        synchronized (this.pendingLoads) {
            // The finished loader leaves the queue under the lock. The next head is read in the
            // same block, so no other thread can change the queue between the two steps.
            this.pendingLoads.remove(pageRequest);
            if (this.pendingLoads.isEmpty()) {
                this.dirty = false;
                nextLoad = null;
            } else {
                nextLoad = (PageBitmapLoader) this.pendingLoads.get(0);
            }
            p = pageRequest.page;
        }
        ImageRequest<PageData> main = pageRequest.mainRequest;
        // A null payload, as after a failed vector load, leaves the page's strokes and bounds as
        // they were.
        if (main.payload != null) {
            p.strokes = main.payload.pages;
            p.bounds = main.payload.bounds;
        }
        // Flag 2 is set only when the vector load failed (state 5) and cleared otherwise.
        p.setStateFlag(2, main.state == 5);
        Iterator<ImageRequest<Bitmap>> it = pageRequest.thumbRequests.iterator();
        while (it.hasNext()) {
            ImageRequest<Bitmap> thumb = it.next();
            // The raster request's bitmap becomes the page's rendered bitmap. Every other request
            // is matched by uri against the page's images.
            if (pageRequest.page.rasterGraphicsUri.equals(thumb.uri)) {
                pageRequest.page.renderedBitmap = thumb.payload;
            } else {
                Iterator<ImageItem> it2 = ((ArrayList<ImageItem>) pageRequest.page.images).iterator();
                while (it2.hasNext()) {
                    ImageItem im = it2.next();
                    if (im.imageUri.equals(thumb.uri)) {
                        im.bitmap = thumb.payload;
                        // loaded becomes true only when the request ended in state 5, the
                        // onImageReady path.
                        im.loaded = thumb.state == 5;
                    }
                }
            }
        }
        // Flag 1 is set after all the results are copied, and then the listeners are told, last to
        // first.
        p.setStateFlag(1, true);
        int i = this.loadingRequests.size();
        while (true) {
            i--;
            if (i < 0) {
                break;
            }
            PageListener listener = (PageListener) this.loadingRequests.get(i);
            listener.onPageUpdated(p);
        }
        // Loads run one after another: the next queued loader starts only when this one has
        // finished.
        if (nextLoad != null) {
            onBitmapsReady(nextLoad);
        }
    }

    public final void recycleBitmaps(Page page) {
        Bitmap b = page.renderedBitmap;
        page.renderedBitmap = null;
        // Each field is cleared before its bitmap goes back to the pool, so the page no longer
        // points at a released bitmap.
        this.bitmapCache.getBitmapPool().releaseBitmap(b);
        Bitmap b2 = page.cacheBitmap;
        page.cacheBitmap = null;
        // a page without images keeps its rendered bitmap as the cache bitmap: it is released once
        if (b2 != b) {
            this.bitmapCache.getBitmapPool().releaseBitmap(b2);
        }
        Bitmap b3 = page.thumbnail;
        page.thumbnail = null;
        this.bitmapCache.getBitmapPool().releaseBitmap(b3);
        // Strokes are dropped too, leaving the page with no graphics in memory.
        page.strokes = null;
    }

    public final void unlockRead(long pageId) {
        KeyedLockPool<Long> keyedLockPool = this.lockMap;
        Long key = Long.valueOf(pageId);
        KeyedLockPool.LockWithCounter entry = keyedLockPool.locks.get(key);
        // With no entry for the id there is nothing to unlock. Otherwise the read lock is released
        // and the entry goes back through release.
        if (entry != null) {
            entry.lock.readLock().unlock();
            keyedLockPool.release(key, entry);
        }
    }

    public final void unlockWrite(long pageId) {
        KeyedLockPool<Long> keyedLockPool = this.lockMap;
        Long key = Long.valueOf(pageId);
        KeyedLockPool.LockWithCounter entry = keyedLockPool.locks.get(key);
        // Same steps as unlockRead, but for the write lock that savePage takes.
        if (entry != null) {
            entry.lock.writeLock().unlock();
            keyedLockPool.release(key, entry);
        }
    }

    public final void savePage(UriGroupWaiter pageRequest) {
        long pageId = pageRequest.request.id;
        KeyedLockPool<Long> keyedLockPool = this.lockMap;
        Long key = Long.valueOf(pageId);
        // The write lock is held from here until onSaveFinished, or until the not-edited check
        // below releases it.
        keyedLockPool.acquire(key).lock.writeLock().lock();
        // The stroke data is rendered at density times scale; for example, density 2.0 and scale
        // 1.5 give 3.0.
        float scale = DeviceUtils.getScale(this.context, pageRequest.request.notebook);
        ImageSource previewTarget = new ImageSource(this.pathResolver.toFile(pageRequest.previewSlot.uri), pageRequest.previewSlot.uri, 3);
        ImageSource thumbnailTarget = new ImageSource(this.pathResolver.toFile(pageRequest.thumbSlot.uri), pageRequest.thumbSlot.uri, 3);
        ImageSource imageTarget = new ImageSource(this.pathResolver.toFile(pageRequest.fullSlot.uri), pageRequest.fullSlot.uri, 3);
        ImageSource dataTarget = new ImageSource(this.pathResolver.toFile(pageRequest.dataSlot.uri), pageRequest.dataSlot.uri, 3);
        boolean saveDue = pageRequest.requestCopy.isSaveDue();
        SaveTask.BitmapSaveTask thumbnailTask = null;
        SaveTask.BitmapSaveTask pageSaveTask;
        boolean reuseThumbnail;
        SaveTask.RenderPageSaveTask renderTask;
        if (saveDue) {
            Page copy = pageRequest.requestCopy;
            // When the rendered and cache bitmaps are the same object, one task writes both the
            // full image and the thumbnail.
            if (copy.renderedBitmap.equals(copy.cacheBitmap)) {
                // The rendered bitmap doubles as the thumbnail, so one task writes both.
                pageSaveTask = new SaveTask.BitmapSaveTask(this.pathResolver, pageRequest.requestCopy.renderedBitmap, pageRequest, imageTarget, thumbnailTarget);
                reuseThumbnail = true;
            } else {
                pageSaveTask = new SaveTask.BitmapSaveTask(this.pathResolver, pageRequest.requestCopy.renderedBitmap, pageRequest, imageTarget);
                reuseThumbnail = false;
            }
            Page source = pageRequest.requestCopy;
            renderTask = new SaveTask.RenderPageSaveTask(new PageData(source.strokes, source.bounds), this.density * scale, pageRequest, dataTarget);
        } else {
            pageSaveTask = null;
            renderTask = null;
            reuseThumbnail = false;
        }
        // The check runs before any task is submitted. It releases the write lock before throwing,
        // so the page is not left locked.
        if (!pageRequest.requestCopy.needsUpdate()) {
            unlockWrite(pageRequest.request.id);
            throw new RuntimeException("executing save on page that was not edited");
        }
        if (!reuseThumbnail) {
            thumbnailTask = new SaveTask.BitmapSaveTask(this.pathResolver, pageRequest.requestCopy.cacheBitmap, pageRequest, thumbnailTarget);
        }
        // The preview is written on every save, whether or not the full save is due.
        SaveTask.BitmapSaveTask previewTask = new SaveTask.BitmapSaveTask(this.pathResolver, pageRequest.requestCopy.thumbnail, pageRequest, previewTarget);
        // Tasks are submitted in the order render, preview, page image, thumbnail. The pool may
        // run them at the same time, so they do not finish in a fixed order.
        if (renderTask != null) {
            this.executor.execute(renderTask);
        }
        this.executor.execute(previewTask);
        if (pageSaveTask != null) {
            this.executor.execute(pageSaveTask);
        }
        if (thumbnailTask != null) {
            this.executor.execute(thumbnailTask);
        }
    }

    /**
     * Moves the file written for the slot to the page's uri; false when it cannot be moved.
     */
    public final boolean publish(ImageRequest<?> slot, Uri target) {
        java.io.File written = this.pathResolver.toFile(slot.uri);
        java.io.File published = this.pathResolver.toFile(target);
        // When the written and published files are the same, there is nothing to move. When the
        // rename fails, the file is copied instead, and only a failed copy returns false.
        if (written.equals(published) || written.renameTo(published)) {
            return true;
        }
        try {
            FileUtils.copyFile(written, published);
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public final void postSavePage(UriGroupWaiter pageRequest) {
        // Calls savePage directly on the main thread and otherwise posts it there, so the lock and
        // unlock always happen on that thread.
        if (Thread.currentThread().equals(this.handler.getLooper().getThread())) {
            savePage(pageRequest);
        } else {
            this.handler.post(() -> savePage(pageRequest));
        }
    }
}
