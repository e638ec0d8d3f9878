/*
 * Handles page turning inside an open notebook. It turns the notebook's last-viewed page change
 * into a fixed sequence: save and free the old page, show the new one, and load its content.
 * PageNavigator gets its stores and caches from the context by service name. It keeps currentPage,
 * slideState and a set of requested URIs that its methods share. renderPage adds a page's strokes
 * and bitmaps to the PageImageManager save queue, and loadPageContent adds a loader to its load
 * queue, reusing data from a queued save of the same page. validatePage then pushes the loaded
 * page onto the drawing surface and the image layer.
 */
package com.renreria.bamboopapertab.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.PageNavigationView;
import com.renreria.bamboopapertab.view.PagingView;
import com.renreria.graphics.BitmapSampling;

import app.bitmap.BitmapCache;
import app.bitmap.NoOpBitmapListener;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.device.ResourceUtils;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import app.ink.PageObserver;
import app.ink.StrokeInfo;
import app.listeners.BaseGestureHandler;
import app.listeners.BitmapSaveTask;
import com.renreria.bamboopapertab.gesture.GestureListener;
import app.render.surface.RenderLayer;
import app.render.surface.RenderSurface;
import app.render.HandlerRenderer;
import app.render.MessageSource;
import app.render2.PageRenderHandler;
import app.render.gl.LoadedImage;
import app.render.gl.RenderState;
import app.render.gl.TextureMessageHandler;
import app.render2.TileManager;
import app.storage.DataPersistence;
import app.storage.ImageLoadTask;
import app.storage.ImageRequest;
import app.storage.ImageStore;
import app.storage.NoOpPageListener;
import app.storage.PageBitmapLoader;
import app.storage.PageData;
import app.storage.PageImageManager;
import app.storage.PageListener;
import app.storage.PathResolver;
import app.storage.UriGroupWaiter;

import observable.FlagUtils;

import settings.PreferenceSettings;

import enums.ChangeKind;

import app.undo.UndoManager;

import static android.os.AsyncTask.THREAD_POOL_EXECUTOR;

import app.broadcast.LocalBroadcasts;

import tasks.DocumentServerRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Page numbers are 1-based, and page N sits at index N - 1 in document.pages; getNextPage,
 * getPreviousPage and updateNavigationButtons all rely on this.
 */
public final class PageNavigator extends BaseGestureHandler implements GestureListener {
    public final NoOpPageListener PageLoadObserver;
    public NoOpBitmapListener bitmapPersistence;
    public AnimatorListenerAdapter hideListener;
    /**
     * URIs whose snapshot load has been started by requestBitmap. An entry is removed only when a
     * local URI is reported stored, which lets that URI be requested again.
     */
    public final HashSet<Uri> requestedUris;
    public final Notebook document;
    public final TileManager slideManager;
    public final PageNavigationView navigationView;
    /**
     * Upper bound on page numbers. getNextPage creates no page past it, and
     * updateNavigationButtons disables "next" on it.
     */
    public final int maximumPages;
    public final UndoManager undoManager;
    public final ImageStore filePersistence;
    public final BitmapCache bitmapCache;
    public final RenderSurface<?> strokeStore;
    public final PageImageManager pagePersistence;
    public final DataPersistence dataPersistence;
    public final PathResolver pathResolver;
    /**
     * Target of the last slide call, or null when no page lay in that direction.
     */
    public Page slidePage;
    /**
     * Page the paging view and navigation buttons describe; showPage sets it, and validatePage
     * refuses to load while it differs from document.lastViewedPage.
     */
    public Page currentPage;
    /**
     * Set true by showPage and false by validatePage once the page's content is on the surface.
     */
    public boolean pageLoaded = false;
    public Page lastLoadedPage;
    /**
     * Cleared when loadPageContent starts a load and set when validatePage has applied it.
     */
    public boolean pendingRestore;
    /**
     * 1 means no slide is running; slide sets 2 after sending the slide messages, and validatePage
     * rejects every page while it is not 1.
     */
    public int slideState = 1;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners are called from the last to the first, so one that removes itself during its
     * callback does not make the loop skip another.
     */
    public final ArrayList<PageChangeListener> listeners2 = new ArrayList<PageChangeListener>();
    public boolean isActive = false;
    public int toolbarAnimDuration;
    /**
     * Canvas size from the preferences; renderPage sizes page bitmaps and thumbnails from it.
     */
    public Point screenSize = new Point();

    /**
     * Order matters here: listeners and observers are created before the fields they touch are
     * assigned, but they only run after registration near the end, by which time every field is
     * set.
     */
    public PageNavigator(CreationModeController controller, PageRenderHandler view, Notebook doc,
                         PageNavigationView toolbar) {
        super(controller);

        // Runs the whole page switch: the old page is saved and freed before the new one is shown
        // and loaded.
        PageObserver observer = new PageObserver() {
            @Override
            public final void onLastViewedPageChanged(Page oldPage, Page newPage) {
                // Listeners hear of the reset first, and undo history is cleared because it
                // belongs to the page being left.
                for (int i = listeners2.size(); --i >= 0; )
                    listeners2.get(i).onPagesReset();
                undoManager.clear();
                if (oldPage != null) {
                    // Drops deleted images of the old page before it is rendered and queued for
                    // saving.
                    removeDeletedStrokes(oldPage);
                    // The same page as old and new is treated as a broken state and stops the
                    // switch with an exception.
                    if (oldPage.equals(newPage)) {
                        throw new RuntimeException("OldPage = newPage");
                    }
                    // Queues the old page's content for saving; releasePage then frees its memory
                    // only if no change is still pending.
                    renderPage(oldPage, false);
                    releasePage(oldPage);
                }
                showPage(PageNavigator.this, newPage);
                loadPageContent(newPage);
            }
        };
        // Reacts only to updates of the page currently viewed, posting the work to the main thread
        // because the update may arrive on another thread.
        PageLoadObserver = new NoOpPageListener() {
            @Override
            public final void onPageUpdated(Page page) {
                if (page.equals(document.lastViewedPage)) {
                    mainHandler.post(new DocumentServerRef(1, PageNavigator.this, page));
                }
            }
        };
        // Forgets a local URI once its bitmap is stored, so requestBitmap may ask for it again
        // later.
        bitmapPersistence = new NoOpBitmapListener() {
            @Override
            public final void onBitmapStored(Uri uri) {
                if (pathResolver.isLocalUri(uri))
                    requestedUris.remove(uri);
            }
        };
        TileManager.TileCallback slideListener = new TileCallbackImpl(this);
        // Hides the toolbar only once the fade-out ends, so it stays laid out while it fades.
        hideListener = new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator arg0) {
                navigationView.setVisibility(View.GONE);
            }
        };

        navigationView = toolbar;
        toolbarAnimDuration = controller.getContext().getResources().getInteger(R.integer.toobar_toggle_animation_duration);
        android.support.v4.media.ResourceParser.cloudService(controller.getContext());
        slideManager = new TileManager(controller.getContext(), view);
        slideManager.listener = slideListener;

        // Direction is set only while fitMode is 1; in any other mode the change is skipped with a
        // warning.
        if (slideManager.fitMode != 1) {
            Log.w("SlideManager", "Attempt to set slide direction during animation!");
        } else {
            slideManager.orientation = 1;
            slideManager.updateDirection();
        }

        // Each collaborator is fetched from the context by a string service name, so the context
        // must provide all of these names or the casts fail.
        undoManager = (UndoManager)controller.getContext().getSystemService("UndoManager");
        filePersistence = (ImageStore)controller.getContext().getSystemService("filePersistenceManager");
        bitmapCache = (BitmapCache)controller.getContext().getSystemService("bitmapCacheManager");
        dataPersistence = (DataPersistence)controller.getContext().getSystemService("dataPersistenceManager");
        pathResolver = (PathResolver)controller.getContext().getSystemService("pathResolver");
        document = doc;
        currentPage = document.lastViewedPage;
        pagePersistence = (PageImageManager)controller.getContext().getSystemService("pagePersistence");
        pagePersistence.loadingRequests.add(PageLoadObserver);
        bitmapCache.addListener(bitmapPersistence);
        doc.registerObserver(observer);

        strokeStore = view.surface;
        requestedUris = new HashSet<Uri>();
        maximumPages = controller.getContext().getResources().getInteger(R.integer.maximum_pages);

        ((PreferenceSettings)controller.getContext().getSystemService("IPrefsManager")).loadCanvasSize(screenSize);

        // The root URI's bitmap is taken from the cache; when none is there, the book's style
        // cover for this width is decoded instead. Either way it is then saved in the background
        // and stored back into the cache.
        Uri uri = pathResolver.getRootUri();
        Bitmap bitmap = bitmapCache.takeBitmap(uri);
        if (bitmap == null) {
            // A book not opened from the library (a quick note): its cover, as the library's openSelectedBook caches it.
            bitmap = BitmapFactory.decodeResource(controller.getContext().getResources(), app.torvelia.StyleManager
                    .getInstance(controller.getContext()).getStyle(doc.bookId, true).findCover(doc.width).coverResId);
        }
        AsyncTask.execute(new BitmapSaveTask(this, bitmap, uri));
        bitmapCache.store(uri, bitmap, false);
    }

    /**
     * Static helper run after the last-viewed page changes. It updates the page count text and
     * buttons, then starts preloading neighbour snapshots before marking the page loaded.
     */
    public static void showPage(PageNavigator navigator, Page page) {
        navigator.currentPage = page;
        CreationModeController controller = navigator.controller;
        PagingView pageNumberView = controller.bookEditView.getBrowsePagesContainer().getPagingView();
        int i = page.number;
        int j = controller.book.pageCount();
        pageNumberView.pageNumber = i;
        pageNumberView.pageCount = j;
        pageNumberView.updatePageText();
        navigator.updateNavigationButtons();
        navigator.preloadNeighbors(navigator.currentPage);
        navigator.pageLoaded = true;
    }

    /**
     * Activates the navigator and moves the render thread onto the slide manager's layer.
     * sendMessageSync blocks the caller until the render thread answers message 300.
     */
    @Override
    public final void start() {
        isActive = true;
        strokeStore.release();
        int layerId = slideManager.handler.layerId;
        HandlerRenderer renderer = (HandlerRenderer) strokeStore;
        // switch the render thread to the slide manager's layer and wait for the result
        Boolean result = (Boolean) renderer.sendMessageSync(renderer.renderHandler.obtainMessage(300, layerId, 0));
        Boolean.TRUE.equals(result);
    }

    @Override
    public final void stop() {
        isActive = false;
    }

    /**
     * @param forward
     * @return - null, if the next page is not available; otherwise the next page, which is
     * created and saved when it would be the new last page and forward is set
     */
    public final Page getNextPage(Page page, boolean forward) {
        int pageNumber = page.number;
        // The next page's index equals this page's number: page 3 is at index 2, so its successor
        // is at index 3.
        int pageIndex = (pageNumber - 1) + 1;
        Page nextPage = null;

        if (pageIndex < document.pages.size()) {
            nextPage = (Page) document.pages.get(pageIndex);
        }
        else if (pageIndex == document.pages.size() && pageIndex < maximumPages && forward) {
            // A new page is created only when stepping forward from the last existing page while
            // the count is below maximumPages. Example: 5 pages, maximum 10, on page 5: index 5
            // equals the size, so page 6 is added, the book record is updated and the page is
            // saved asynchronously.
            nextPage = new Page(document);
            nextPage.number = page.number + 1;
            document.addPage(nextPage);
            document.syncStatus = 1;
            dataPersistence.updateBookRecord(document);
            dataPersistence.updatePageAsync(nextPage, null);
        }
        return nextPage;
    }

    /**
     * @return - null, if the previous page is not available; otherwise the previous page
     */
    public final Page getPreviousPage(Page page) {
        int pageNumber = page.number;
        // Previous page is at index number - 2: page 3 gives index 1, and page 1 gives -1, so null
        // is returned.
        int index = (pageNumber - 1) - 1;

        if (index < 0)
            return null;
        return (Page) document.pages.get(index);
    }

    /**
     * Turns one page forward or backward. The viewed page is rendered for saving first, then the
     * tile manager's layer gets a "pages" message (1004) followed by a "motion" message (1005).
     */
    public final void slide(boolean forward) {
        start();
        if (!isActive)
            return;

        // Clears the drawing surface before any target is known, so it is cleared even when no
        // page lies in that direction.
        controller.resetDrawingSurface();

        // Going forward may append a new page (see getNextPage); going back never does.
        if (forward) {
            slidePage = getNextPage(currentPage, true);
        }
        else
            slidePage = getPreviousPage(currentPage);

        Page target = slidePage;
        // No neighbour in that direction (page 1 going back, or the maximum page going forward)
        // ends the slide with nothing sent.
        if (target == null)
            return;

        Uri left = currentPage.snapshotUri;
        Uri right = target.snapshotUri;
        // Saves the viewed page's current content before the slide snapshots are used.
        renderPage(document.lastViewedPage, false);
        // fitMode 2 blocks forward slides and fitMode 3 blocks backward ones; in those cases only
        // the rendering above happens.
        boolean showSlideChange = forward ? slideManager.fitMode != 2 : slideManager.fitMode != 3;
        if (showSlideChange) { // show slide change
            start();
            float edge = 0.0F;
            if (forward) {
                // Forward start edge by orientation ordinal: 0 and unknown values use the canvas
                // width, 2 the canvas height, and 1 or 3 keep 0.
                switch (ChangeKind.ordinal(slideManager.orientation)) {
                    case 0:
                        edge = slideManager.canvasWidth;
                        break;
                    case 1:
                    case 3:
                        break;
                    case 2:
                        edge = slideManager.canvasHeight;
                        break;
                    default:
                        edge = slideManager.canvasWidth;
                        break;
                }
                float spacing = slideManager.spacing;
                // Example: canvas width 1200 and spacing 20 give position 1180. The pages request
                // is built at 1180 and the motion request from 1160 to 1180 with kind 3.
                float position = edge - spacing;

                // Both requests go to the same layer's surface in this order, pages first and
                // motion second.
                TileManager.RenderRequest pages = new TileManager.RenderRequest(position, left, right);
                RenderLayer layer = (PageRenderHandler) slideManager.handler;
                Message message = ((MessageSource) layer.surface.getRenderHandler()).obtainEmpty();
                message.what = 1004;
                message.obj = pages;
                layer.surface.sendMessage(message);

                TileManager.RenderRequest motion = new TileManager.RenderRequest(position - spacing, position, 3);
                RenderLayer motionLayer = (PageRenderHandler) slideManager.handler;
                Message motionMessage = ((MessageSource) motionLayer.surface.getRenderHandler()).obtainEmpty();
                motionMessage.what = 1005;
                motionMessage.obj = motion;
                motionLayer.surface.sendMessage(motionMessage);
            }
            else {
                // Backward edges: ordinal 1 uses the canvas width, 3 the canvas height, and every
                // other value keeps 0.
                switch (ChangeKind.ordinal(slideManager.orientation)) {
                    case 1:
                        edge = slideManager.canvasWidth;
                        break;
                    case 3:
                        edge = slideManager.canvasHeight;
                        break;
                    default:
                        break;
                }
                float spacing = slideManager.spacing;
                // Example: orientation ordinal 0 keeps edge 0, so spacing 20 gives position 20,
                // and the motion request runs from 40 to 20 with kind 2.
                float position = edge + spacing;

                TileManager.RenderRequest pages = new TileManager.RenderRequest(position, left, right);
                RenderLayer layer = (PageRenderHandler) slideManager.handler;
                Message message = ((MessageSource) layer.surface.getRenderHandler()).obtainEmpty();
                message.what = 1004;
                message.obj = pages;
                layer.surface.sendMessage(message);

                TileManager.RenderRequest motion = new TileManager.RenderRequest(spacing + position, position, 2);
                RenderLayer motionLayer = (PageRenderHandler) slideManager.handler;
                Message motionMessage = ((MessageSource) motionLayer.surface.getRenderHandler()).obtainEmpty();
                motionMessage.what = 1005;
                motionMessage.obj = motion;
                motionLayer.surface.sendMessage(motionMessage);
            }
            // Marks a slide as running; until slideState returns to 1, validatePage accepts no
            // page.
            slideState = 2;
        }
    }

    /**
     * The animated path fades alpha to 0 and leaves hideListener to set GONE at the end; the plain
     * path hides at once.
     */
    public final void hideToolbar(boolean animated) {
        if (animated) {
            navigationView.animate()
                    .setDuration(toolbarAnimDuration)
                    .setListener(hideListener)
                    .alpha(0f);
        }
        else
            navigationView.setVisibility(View.GONE);
    }

    /**
     * Starts loading a page's content in the background. Content comes from a queued save of the
     * same page when one exists, and otherwise from its vector file, raster and image URIs.
     */
    public final void loadPageContent(Page page) {
        // Only this page and its direct neighbours stay marked pending; the marks of earlier pages
        // are cleared first.
        bitmapCache.clearPending();
        bitmapCache.markPending(page.snapshotUri);
        Page next = getNextPage(page, false);

        if (next != null) {
            bitmapCache.markPending(next.snapshotUri);
        }
        Page previous = getPreviousPage(page);

        if (previous != null) {
            bitmapCache.markPending(previous.snapshotUri);
        }
        // Neighbour lookups here pass forward=false, so loading never creates a page.
        preloadNeighbors(page);
        lastLoadedPage = page;
        pendingRestore = false;

        // Current surface bounds are handed to the vector loader as the page bounds.
        RectF bounds = strokeStore.getBounds();

        // skip pages that are already being loaded
        synchronized (pagePersistence.pendingLoads) {
            Iterator iterator = pagePersistence.pendingLoads.iterator();
            while (iterator.hasNext()) {
                // Loaders are matched by object identity, so only this exact Page instance counts
                // as already loading.
                if (((PageBitmapLoader) iterator.next()).page == page) {
                    return;
                }
            }
        }

        // Both cache checks are read before the save queue is inspected, so a bitmap already
        // cached is never copied from a queued save.
        boolean thumbnailCached = pagePersistence.bitmapCache.contains(page.thumbUri);
        boolean overlayCached = pagePersistence.bitmapCache.contains(page.snapshotUri);
        PageBitmapLoader firstLoader = null;
        PageData pageData;
        Bitmap renderedBitmap;
        Bitmap cacheBitmap;
        Bitmap thumbnail;

        // reuse the data of a copy that is still waiting to be saved
        synchronized (pagePersistence.waitingLoads) {
            UriGroupWaiter waiter = null;
            Iterator iterator = pagePersistence.waitingLoads.iterator();
            while (iterator.hasNext()) {
                UriGroupWaiter candidate = (UriGroupWaiter) iterator.next();
                // Queued saves are matched by id, not identity, because the save holds its own
                // copy of the page.
                if (candidate.request.id == page.id) {
                    waiter = candidate;
                    break;
                }
            }

            if (waiter != null) {
                Page copy = waiter.requestCopy;
                List<StrokeInfo> strokes = copy.strokes;
                if (strokes != null) {
                    pageData = new PageData(strokes, copy.bounds);
                } else {
                    pageData = null;
                }

                if (copy.renderedBitmap != null) {
                    // The queued save keeps its own bitmaps and may recycle them, so the loader
                    // gets fresh copies from the pool.
                    renderedBitmap = pagePersistence.bitmapCache.getBitmapPool().copyBitmap(waiter.requestCopy.renderedBitmap);
                } else {
                    renderedBitmap = null;
                }

                // Snapshot and thumbnail are copied only when their URI is not already cached;
                // otherwise they stay null.
                cacheBitmap = !overlayCached && waiter.requestCopy.cacheBitmap != null
                        ? pagePersistence.bitmapCache.getBitmapPool().copyBitmap(waiter.requestCopy.cacheBitmap) : null;

                if (!thumbnailCached && waiter.requestCopy.thumbnail != null) {
                    thumbnail = pagePersistence.bitmapCache.getBitmapPool().copyBitmap(waiter.requestCopy.thumbnail);
                } else {
                    thumbnail = null;
                }
            } else {
                renderedBitmap = null;
                pageData = null;
                thumbnail = null;
                cacheBitmap = null;
            }
        }

        // Puts the copied thumbnail into the cache at once, ahead of the loader's own work.
        if (!thumbnailCached && thumbnail != null) {
            pagePersistence.bitmapCache.putBitmap(thumbnail, page.thumbUri);
        }

        // A null cacheBitmap makes cacheOrLoad load the snapshot; a copied one is used as it is.
        if (!overlayCached) {
            pagePersistence.cacheOrLoad(cacheBitmap, page.snapshotUri);
        }

        PageBitmapLoader loader = new PageBitmapLoader(page, pagePersistence);
        float pageScale = DeviceUtils.getScale(pagePersistence.context, page.notebook);
        // Vector scale: density times the notebook's page scale, e.g. density 2 and page scale 1.5
        // give 3.
        float scale = pagePersistence.density * pageScale;

        // Strokes taken from a queued save finish the main request right away with state 4; this
        // state is also used when there is nothing to read.
        if (pageData != null) {
            ImageRequest request = loader.mainRequest;
            request.payload = pageData;
            request.state = 4;
        }
        else {
            Uri vectorUri = loader.page.vectorGraphicsUri;
            // No vector URI, or a missing or empty file, means a page without strokes: the request
            // is finished with a null payload.
            if (vectorUri == null) {
                ImageRequest request = loader.mainRequest;
                request.payload = null;
                request.state = 4;
            }
            else {
                File source = pagePersistence.filePersistence.resolver.toFile(vectorUri);
                // Only a non-empty regular file gets a vector load task, drawn with the current
                // toolset.
                if (source.isFile() && source.length() > 0L) {
                    ImageLoadTask.VectorLoadTask task = new ImageLoadTask.VectorLoadTask(vectorUri, source, loader, scale, bounds,
                            pagePersistence.toolManager.getToolset());
                    loader.tasks.add(task);
                }
                else {
                    ImageRequest request = loader.mainRequest;
                    request.payload = null;
                    request.state = 4;
                }
            }
        }

        // The raster is loaded the same way, seeded with the copied rendered bitmap when a queued
        // save supplied one, and each page image is added without a seed.
        pagePersistence.loadPageBitmap(page.rasterGraphicsUri, renderedBitmap, loader);

        for (ImageItem img : (ArrayList<ImageItem>) page.images) {
            pagePersistence.loadPageBitmap(img.imageUri, null, loader);
        }

        // Only the caller that turns dirty from false to true takes the head of the queue; it
        // starts processing after the lock is released, so the queue is processed by one caller at
        // a time.
        synchronized (pagePersistence.pendingLoads) {
            pagePersistence.pendingLoads.add(loader);

            if (!pagePersistence.dirty) {
                firstLoader = (PageBitmapLoader) pagePersistence.pendingLoads.get(0);
                pagePersistence.dirty = true;
            }
        }

        // Reverse order lets a listener unregister itself during its callback.
        for (int i = pagePersistence.loadingRequests.size(); --i >= 0; ) {
            ((PageListener) pagePersistence.loadingRequests.get(i)).onPagesReloaded();
        }

        if (firstLoader != null) {
            pagePersistence.onBitmapsReady(firstLoader);
        }
    }

    /**
     * Applies a loaded page to the drawing surface, but only when no slide runs and the page is
     * still both current and last viewed; otherwise it returns false and changes nothing.
     */
    public final boolean validatePage(Page page) {
        // Any slideState other than 1 means a slide is still running.
        boolean packPages = slideState != 1;
        boolean staleView = !document.lastViewedPage.equals(currentPage);
        boolean pageChanged = !page.equals(document.lastViewedPage);

        if (packPages || staleView || pageChanged)
            return false;

        // Flag 2 marks unreadable vector data; it is read and then cleared, so it is reported
        // once.
        boolean vectorCorrupted = FlagUtils.hasFlag(page.flags, 2);
        page.setStateFlag(2, false);
        boolean imageCorrupted = false;

        // Each image still flagged loaded is counted as failed: it is marked deleted, which keeps
        // showImages from drawing it and lets removeDeletedStrokes drop it later.
        if (page.hasImages()) {
            for (ImageItem img : (ArrayList<ImageItem>) page.images) {
                if (img.loaded) {
                    img.loaded = false;
                    img.deleted = true;
                    imageCorrupted = true;
                }
            }
        }

        if (vectorCorrupted || imageCorrupted) {
            boolean rasterCorrupted = false;
            Intent intent = new Intent("com.renreria.bamboopapertab.PagePersistence.PAGE_CORRUPTED");

            // The raster counts as lost when strokes exist but no rendered bitmap came with them.
            if (page.strokes != null && page.renderedBitmap == null) {
                rasterCorrupted = true;
            }

            intent.putExtra("vector_data_corrupted", vectorCorrupted);
            intent.putExtra("image_corrupted", imageCorrupted);
            intent.putExtra("raster_image_corrupted", rasterCorrupted);
            LocalBroadcasts.getInstance(controller.getContext()).sendBroadcast(intent);
        }

        // From here the last-viewed page is used, which the checks above proved equal to page.
        Page lastViewed = document.lastViewedPage;
        List<StrokeInfo> strokes = lastViewed.strokes;

        // No strokes empties the surface of the page shown before and takes its bounds. Strokes
        // with a raster get both. Strokes alone are set directly.
        if (strokes == null) {
            strokeStore.setStrokes(new ArrayList<StrokeInfo>());
            lastViewed.bounds = strokeStore.getBounds();
        }
        else if (lastViewed.renderedBitmap != null) {
            strokeStore.addStrokes(strokes);
            strokeStore.drawBitmap(lastViewed.renderedBitmap);
        }
        else {
            strokeStore.setStrokes(strokes);
        }
        showImages(lastViewed);

        // A vector file with the bpvg extension stamps lastSavedTime, which marks the loaded page
        // as saved.
        File file = pathResolver.toFile(lastViewed.vectorGraphicsUri);
        if (file.exists() && FileUtils.hasBpvgExtension(file))
            lastViewed.lastSavedTime = System.nanoTime();
        pageLoaded = false;
        pendingRestore = true;

        page = document.lastViewedPage;

        // Listeners are told the page changed with staleState true, last listener first.
        for (int i = listeners2.size(); --i >= 0; ) {
            listeners2.get(i).onPageChanged(page, true);
        }
        return true;
    }

    /**
     * Hands the page's loaded images to the editor's image layer, which draws them as the importer
     * draws a page's images (BookPageImporter.renderBook); the textures of the images shown before
     * are deleted.
     */
    public final void showImages(Page page) {
        // Only images with a decoded bitmap that are not marked deleted are shown.
        ArrayList<LoadedImage> images = new ArrayList<>();
        for (ImageItem item : page.images) {
            if (item.bitmap != null && !item.deleted) {
                LoadedImage image = new LoadedImage(item);
                // Ratio is the item width over the bitmap width in density-independent units.
                // Example: width 300, bitmap 600 px, density 2 gives 300 / 300 = 1.
                image.ratio = item.width / (item.bitmap.getWidth() / pagePersistence.density);
                images.add(image);
            }
        }
        // Sorted with LoadedImage.Order before it is handed over.
        Collections.sort(images, new LoadedImage.Order());
        TextureMessageHandler layer = controller.imageLayer;
        List<LoadedImage> shown;
        // Lists are swapped under the render state's lock so the drawing side never sees a
        // half-built list; the old list is handled after the lock is released.
        layer.state.lock.lock();
        try {
            shown = layer.state.layers;
            layer.state.layers = images;
        } finally {
            layer.state.lock.unlock();
        }
        if (shown != null) {
            for (LoadedImage image : shown) {
                layer.onDrawFrame(image.textureId);
            }
        }
        // Asks the image layer to redraw textures and canvas with the new list.
        layer.postMessage(false, RenderState.RenderMode.TEXTURE_AND_CANVAS);
    }

    /**
     * Starts a snapshot load unless the URI is already cached or already requested, so repeated
     * preloads of the same page cost nothing.
     */
    public final void requestBitmap(Uri uri) {
        if (bitmapCache.contains(uri))
            return;
        if (requestedUris.contains(uri)) {
            return;
        }
        // The URI is recorded before the load starts, so a second call cannot queue it twice.
        requestedUris.add(uri);
        pagePersistence.cacheOrLoad(null, uri);
    }

    /**
     * Requests snapshots for up to two pages on each side. Example: on page 1 of 5, pages 2 and 3
     * are requested and nothing behind. A side stops early when a neighbour has no snapshot URI.
     */
    public final void preloadNeighbors(Page page) {
        Page neighbor = getNextPage(page, false);

        if (neighbor != null) {
            Uri uri = neighbor.snapshotUri;
            if (uri != null) {
                requestBitmap(uri);
                neighbor = getNextPage(neighbor, false);
                if (neighbor != null) {
                    uri = neighbor.snapshotUri;
                    if (uri != null)
                        requestBitmap(uri);
                }
            }
        }
        neighbor = getPreviousPage(page);

        if (neighbor != null) {
            Uri uri = neighbor.snapshotUri;
            if (uri != null) {
                requestBitmap(uri);
                neighbor = getPreviousPage(neighbor);
                if (neighbor != null) {
                    uri = neighbor.snapshotUri;
                    if (uri != null)
                        requestBitmap(uri);
                }
            }
        }
    }

    /**
     * Frees a page's content after it has been left, unless a change is still pending.
     */
    public final void releasePage(Page page) {
        // lastChangedTime differing from lastViewedTime means a change not yet handled by the save
        // path, so the page keeps its strokes and bitmaps.
        boolean scheduled = page.lastChangedTime != page.lastViewedTime;
        if (scheduled)
            return;

        page.setStateFlag(1, false);
        // The rendered bitmap goes back to the pool, and the references are dropped so the page
        // holds no pooled memory.
        bitmapCache.getBitmapPool().releaseBitmap(page.renderedBitmap);
        page.renderedBitmap = null;
        page.strokes = null;

        for (ImageItem img : (ArrayList<ImageItem>) page.images) {
            if (img.bitmap != null) {
                img.bitmap = null;
            }
        }
    }

    /**
     * Despite its name, this removes the page's deleted images from the page and from storage.
     */
    public final void removeDeletedStrokes(final Page page) {
        final ArrayList<ImageItem> deleted = new ArrayList<ImageItem>();

        for (ImageItem img : (ArrayList<ImageItem>) page.images) {
            if (img.deleted) {
                deleted.add(img);
            }
        }
        if (deleted.isEmpty())
            return;

        // While a change is still pending, removal waits for the page's save, done through a
        // one-off listener on the load-request list.
        boolean waiting = page.lastChangedTime != page.lastViewedTime;
        if (waiting) {
            // remove the images once the pending save of the page has finished
            pagePersistence.loadingRequests.add(new NoOpPageListener() {
                @Override
                public final void onPageChanged(Page destPage, boolean isStencil) {
                    if (page.equals(destPage)) {
                        if (isStencil) {
                            if (!deleted.isEmpty()) {
                                // remove from data
                                page.images.removeAll(deleted);
                                // Images leave the page list at once, and their stored data is
                                // cleared on a pool thread.
                                THREAD_POOL_EXECUTOR.execute(() -> dataPersistence.clearPagesSync(deleted));
                            }
                        }
                        // The listener unregisters on any change event for this page, so removal
                        // is tried once even when isStencil is false.
                        pagePersistence.loadingRequests.remove(this);
                    }
                }
            });
        }
        else if (!deleted.isEmpty()) {
            // remove from data
            page.images.removeAll(deleted);
            THREAD_POOL_EXECUTOR.execute(() -> dataPersistence.clearPagesSync(deleted));
        }
    }

    /**
     * Captures the surface into pooled bitmaps for the page and caches a snapshot and a thumbnail.
     * It then replaces any queued save request of the same page with a new one and starts the
     * queue if it is idle.
     */
    public final void renderPage(Page page, boolean storeThumbnail) {
        // Pages with nothing to update are left alone; nothing is captured or queued.
        if (!page.needsUpdate())
            return;

        // Both flags are read before the times below change, since the times can affect them.
        boolean save = page.isSaveDue();
        boolean rasterize = page.isPendingRender();
        page.lastViewedTime = System.nanoTime();

        if (save) {
            page.lastSavedTime = System.nanoTime();
        }
        if (rasterize) {
            page.markTouched();
        }
        // Full page bitmaps use the canvas size from preferences at sample size 1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = screenSize.x;
        options.outHeight = screenSize.y;
        options.inSampleSize = 1;

        Uri cache = page.snapshotUri;
        UriGroupWaiter firstWaiter = null;
        Bitmap vector;
        Bitmap cacheBitmap;

        // A save takes the strokes and a layer-1 bitmap of the surface. Without images that bitmap
        // also seeds the snapshot copy; with images the snapshot comes from layer 3 below instead.
        if (save) {
            List<StrokeInfo> strokes = strokeStore.getStrokes();
            vector = bitmapCache.getBitmapPool().obtainBitmap(options);
            strokeStore.setLayerBitmap(1, vector);
            page.strokes = strokes;
            page.renderedBitmap = vector;
            if (!page.hasImages()) {
                cacheBitmap = bitmapCache.getBitmapPool().copyBitmap(vector);
            }
            else {
                cacheBitmap = null;
                vector = null;
            }
        }
        else {
            cacheBitmap = null;
            vector = null;
        }
        // Reached when no snapshot was made above, that is with images or without a save; layer 3
        // is captured and copied.
        if (cacheBitmap == null) {
            vector = bitmapCache.getBitmapPool().obtainBitmap(options);
            strokeStore.setLayerBitmap(3, vector);
            cacheBitmap = bitmapCache.getBitmapPool().copyBitmap(vector);
        }

        Uri thumbnailUri = page.thumbUri;
        // Thumbnail sides are the canvas sides times the scale from ResourceUtils for that canvas
        // size.
        options.outWidth = (int)(screenSize.x * ResourceUtils.getThumbnailScale(getContext(), screenSize.x, screenSize.y));
        options.outHeight = (int)(screenSize.y * ResourceUtils.getThumbnailScale(getContext(), screenSize.x, screenSize.y));
        Bitmap background = bitmapCache.getBitmapPool().obtainBitmap(options);

        // scale the cache bitmap down into the thumbnail
        BitmapSampling.downsample(cacheBitmap, background);

        // The cache gets a copy of the thumbnail and the snapshot itself, while the page keeps the
        // thumbnail and the layer bitmap for the save request.
        bitmapCache.putBitmap(bitmapCache.getBitmapPool().copyBitmap(background), thumbnailUri);
        bitmapCache.putBitmap(cacheBitmap, cache);
        page.cacheBitmap = vector;
        page.thumbnail = background;

        filePersistence.isReady();

        // add request to the save queue
        boolean ready;
        PageImageManager PIM = pagePersistence;

        synchronized (PIM.waitingLoads) {
            // The request is built while the page still holds its strokes and bitmaps;
            // loadPageContent later reads them back through requestCopy. The page's references are
            // cleared right after.
            UriGroupWaiter wrapper = new UriGroupWaiter(page, storeThumbnail, PIM.pathResolver, PIM);

            // The page gives up its references so they are not shared with the queued request.
            page.renderedBitmap = null;
            page.strokes = null;
            page.cacheBitmap = null;
            page.thumbnail = null;
            page.lastViewedTime = System.nanoTime();

            UriGroupWaiter memo = null;
            ready = true;
            // An older request for the same page id is searched for; finding one means this call
            // replaces it, so ready becomes false.
            for (Iterator iterator = PIM.waitingLoads.iterator(); iterator.hasNext(); ) {
                UriGroupWaiter candidate = (UriGroupWaiter) iterator.next();
                if (candidate.request.id == page.id) {
                    memo = candidate;
                    ready = false;
                    break;
                }
            }

            // remove an earlier request for the same page (if any)
            if (memo != null) {
                // An older request's bitmaps are recycled only if its save has not started, since
                // a started save may still be using them.
                if (!memo.started) {
                    PIM.recycleBitmaps(memo.requestCopy);
                }

                PIM.waitingLoads.remove(memo);
            }
            // add request to back
            PIM.waitingLoads.add(wrapper);
            // The paused flag is set by whoever starts the queue, so only that caller marks the
            // head started and posts it after the lock.
            if (!PIM.paused) { // start/resume
                firstWaiter = (UriGroupWaiter) PIM.waitingLoads.get(0);
                if (firstWaiter != null) {
                    firstWaiter.started = true;
                }
                PIM.paused = true;
            }
        }

        // Listeners hear of a new request only when it did not replace an earlier one for the same
        // page.
        if (ready) {
            int i = PIM.loadingRequests.size();
            while (--i >= 0) {
                ((PageListener) PIM.loadingRequests.get(i)).onPagesReloaded();
            }
        }
        if (firstWaiter != null)
            PIM.postSavePage(firstWaiter);
    }

    /**
     * "Previous" is enabled above page 1 and "next" below maximumPages. Example with maximum 50:
     * page 1 disables previous, and page 50 disables next.
     */
    public final void updateNavigationButtons() {
        int index = currentPage.number;
        if (index > 1)
            navigationView.setPreviousEnabled(true);
        else
            navigationView.setPreviousEnabled(false);

        if (index < maximumPages)
            navigationView.setNextEnabled(true);
        else
            navigationView.setNextEnabled(false);
    }

    /**
     * Callbacks for page changes; the navigator calls registered listeners from the last added to
     * the first.
     */
    public static interface PageChangeListener {
        public abstract void onPageChanged(Page param, boolean staleState);

        public abstract void onPagesReset();
    }

    /**
     * Receives the slide results of the tile manager for this navigator.
     */
    public static final class TileCallbackImpl implements TileManager.TileCallback {
        public final PageNavigator navigator;

        public TileCallbackImpl(PageNavigator navigator) {
            this.navigator = navigator;
        }
    }

    /**
     * Runs the page load steps of PageLoadRunnable for its owner.
     */
    public static final class PageCallback {
        public final PageNavigator owner;

        public PageCallback(PageNavigator owner) {
            this.owner = owner;
        }
    }

    /**
     * A page to show once a slide has ended (DeferredRefresh).
     */
    public static final class PendingShow {
        public final PageNavigator navigator;

        public PendingShow(PageNavigator navigator) {
            this.navigator = navigator;
        }
    }
}
