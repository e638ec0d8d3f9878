/*
 * Renders a notebook's pages offscreen into a page image, a snapshot and a thumbnail for each
 * page. configure must be called first: it sets the bitmap sizes, builds a HandlerRenderer at page
 * size and registers this object as its render listener. onSizeChanged then creates the
 * TextureMessageHandler layer that draws embedded images and that recycleBitmaps calls. renderBook
 * walks the pages, draws stroke data into a pooled page bitmap and composites image layers through
 * that handler. It writes each result through ImageStore and reports progress to whichever
 * listener the chosen constructor stored. dispose releases the renderer.
 */
package app.bradalix.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import app.bitmap.BitmapCache;
import app.brush.config.ToolsetLoader;
import app.device.CancellationUtils;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import app.render.HandlerRenderer;
import app.render.gl.BitmapUtils;
import app.render.gl.LoadedImage;
import app.render.gl.RenderState;
import app.render.gl.TextureMessageHandler;
import app.render.surface.WillCanvas;
import app.render.surface.RenderListener;
import app.render.surface.RenderSurface;
import app.storage.ImageStore;
import app.storage.PageData;
import app.storage.PathResolver;
import app.ui2.Disposable2;

import com.renreria.bamboopapertab.bradalix.BradaLixService;
import com.renreria.bamboopapertab.bradalix.ContentGenerationParams;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService.ImportListener;
import com.renreria.graphics.BitmapSampling;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public final class BookPageImporter implements RenderListener, Disposable2 {
    /**
     * The context is held weakly; loadBitmaps and configure pass the result of get() on to their
     * calls.
     */
    public final WeakReference<Context> contextRef;
    public final PathResolver pathResolver;
    public final BitmapCache bitmapCache;
    public final ImageStore filePersistence;

    /**
     * Set in configure with the page or thumbnail size and used to request pooled bitmaps of those
     * sizes in renderBook.
     */
    public BitmapFactory.Options pageOptions;
    public BitmapFactory.Options thumbnailOptions;

    public HandlerRenderer renderer;
    /**
     * Assigned in onSizeChanged rather than in the constructor; recycleBitmaps calls it for every
     * image it frees.
     */
    public TextureMessageHandler glRenderer;
    /**
     * Equals params.density after configure; it divides bitmap widths and scales the loaded stroke
     * data.
     */
    public float scale;
    public boolean tablet;
    public RectF pageBounds;
    /**
     * Each constructor sets only one of callback and progressListener; the other stays null and
     * its progress branch is skipped.
     */
    public BookPageImporter.ImportCallback callback;
    public ProgressListener progressListener;
    public final LoadedImage.Order comparator = new LoadedImage.Order();
    public final PointF tmpPoint = new PointF();

    public BookPageImporter(Context context, ImportListener callback) {
        filePersistence = (ImageStore) context.getSystemService("filePersistenceManager");
        bitmapCache = (BitmapCache) context.getSystemService("bitmapCacheManager");
        pathResolver = (PathResolver) context.getSystemService("pathResolver");
        this.callback = callback;
        contextRef = new WeakReference<>(context);
    }

    public BookPageImporter(Context context, ProgressListener progressListener) {
        filePersistence = (ImageStore) context.getSystemService("filePersistenceManager");
        bitmapCache = (BitmapCache) context.getSystemService("bitmapCacheManager");
        pathResolver = (PathResolver) context.getSystemService("pathResolver");
        this.progressListener = progressListener;
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Loads the bitmap for each image on the page, skipping items whose bitmap comes back null,
     * and records a display ratio for each. A 600 px bitmap at scale 2 counts as 300 wide, so an
     * item width of 150 gives a ratio of 0.5. If anything throws, including cancellation, the
     * bitmaps loaded so far are recycled and the error is rethrown. The list is returned sorted by
     * the LoadedImage.Order comparator.
     */
    public final ArrayList<LoadedImage> loadBitmaps(Page page) throws InterruptedException {
        ArrayList<LoadedImage> images = new ArrayList<>(page.images.size());
        Context context = this.contextRef.get();

        try {
            Iterator iterator = page.images.iterator();

            while(iterator.hasNext()) {
                ImageItem item = (ImageItem)iterator.next();
                CancellationUtils.checkInterrupted();
                Bitmap bitmap = BitmapUtils.loadImage(context, item);
                if (bitmap != null) {
                    item.bitmap = bitmap;
                    LoadedImage image = new LoadedImage(item);
                    float scale = this.scale;
                    float scaledWidth = (float)item.bitmap.getWidth() / scale;
                    image.ratio = item.width / scaledWidth;
                    images.add(image);
                }
            }
        } catch (Throwable e) {
            this.recycleBitmaps(images);
            throw e;
        }

        Collections.sort(images, this.comparator);
        return images;
    }

    /**
     * A null list is ignored. For each image it passes the texture id to glRenderer.onDrawFrame,
     * recycles the bitmap and clears the reference; clearing the list makes a second call do
     * nothing.
     */
    public final void recycleBitmaps(ArrayList<LoadedImage> images){
        if (images != null) {
            Iterator iterator = images.iterator();

            while(iterator.hasNext()) {
                LoadedImage image = (LoadedImage)iterator.next();
                this.glRenderer.onDrawFrame(image.textureId);
                Bitmap bitmap = image.image.bitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                    image.image.bitmap = null;
                }
            }

            images.clear();
        }
    }

    /**
     * Pages whose imageCacheGenerated flag is already true are skipped. The flag is set only after
     * a page is fully written, so a rerun resumes at the first unfinished page.
     */
    public final void renderBook(Notebook notebook) throws InterruptedException {
        CancellationUtils.checkInterrupted();
        // The zoom depends on the notebook and the tablet flag from configure, and it also scales
        // the stroke data loaded below.
        float zoom = DeviceUtils.scaleFor(notebook, this.tablet);
        this.renderer.setZoom(zoom);
        // The page count is held as a float so the progress divisions below are not truncated.
        float pageCount = (float)notebook.pages.size();
        ReentrantLock lock = new ReentrantLock();
        // Both bitmaps come from the pool and are reused for every page; the outer finally
        // recycles them.
        Bitmap pageBitmap = this.bitmapCache.getBitmapPool().obtainBitmap(this.pageOptions);
        Bitmap thumbnailBitmap = this.bitmapCache.getBitmapPool().obtainBitmap(this.thumbnailOptions);

        try {
            Iterator iterator = notebook.pages.iterator();
            ArrayList<LoadedImage> images = null;
            // Progress starts at 1, so the first finished page reports 1/pageCount.
            float progress = 1.0F;

            while(iterator.hasNext()) {
                Page page = (Page)iterator.next();
                CancellationUtils.checkInterrupted();
                if (page.imageCacheGenerated) {
                    continue;
                }

                Uri strokesUri = page.vectorGraphicsUri;
                boolean hasImages = page.images.size() != 0;
                boolean hasStrokes;
                // A page counts as having strokes only if it has a vector URI and removeImage
                // returns true for that URI.
                if (strokesUri != null && this.filePersistence.removeImage(strokesUri)) {
                    hasStrokes = true;
                } else {
                    hasStrokes = false;
                }

                PageData pageData;
                if (hasStrokes) {
                    pageData = this.filePersistence.loadImage(strokesUri, this.scale * zoom, this.pageBounds);
                } else {
                    pageData = null;
                }

                CancellationUtils.checkInterrupted();
                Bitmap renderedPage;
                if (hasStrokes) {
                    this.renderer.setStrokes(pageData.pages);
                    CancellationUtils.checkInterrupted();
                    File strokesFile = this.pathResolver.toFile(strokesUri);
                    // A stroke file with the bpvg extension is rewritten to the page's export URI
                    // and then deleted, so the page points to the newly written file.
                    if (FileUtils.hasBpvgExtension(strokesFile)) {
                        Uri exportUri = this.pathResolver.getExportUri(page);
                        page.vectorGraphicsUri = exportUri;
                        this.filePersistence.saveImage(pageData, this.scale * zoom, exportUri);
                        FileUtils.deleteRecursively(strokesFile, false);
                        CancellationUtils.checkInterrupted();
                    }

                    CancellationUtils.checkInterrupted();
                    // Layer 1 is drawn into the shared page bitmap.
                    this.renderer.setLayerBitmap(1, pageBitmap);
                    CancellationUtils.checkInterrupted();
                    // Without images, the stroke bitmap is the finished page: it is saved as both
                    // raster and snapshot and becomes the thumbnail source. With images, only the
                    // raster is saved here and the snapshot waits for compositing.
                    if (!hasImages) {
                        this.filePersistence.saveBitmap(pageBitmap, page.rasterGraphicsUri, page.snapshotUri);
                        renderedPage = pageBitmap;
                    } else {
                        this.filePersistence.saveBitmap(pageBitmap, page.rasterGraphicsUri);
                        renderedPage = null;
                    }

                    CancellationUtils.checkInterrupted();
                } else {
                    renderedPage = null;
                }

                // Tracks whether the images were already recycled, so the finally block does not
                // repeat the work.
                boolean recycled = false;
                try {
                    if (hasImages) {
                        images = this.loadBitmaps(page);
                        this.renderer.flush();
                        CancellationUtils.checkInterrupted();
                        RenderState renderState = this.glRenderer.state;
                        // The layers are assigned under the render state's lock because the GL
                        // handler reads them from that state.
                        renderState.lock.lock();

                        try {
                            renderState.layers = images;
                        } finally {
                            renderState.lock.unlock();
                        }

                        // Once the texture render has been posted, the source bitmaps are freed
                        // right away.
                        this.glRenderer.postMessage(true, RenderState.RenderMode.TEXTURE);
                        this.recycleBitmaps(images);
                        recycled = true;
                        CancellationUtils.checkInterrupted();
                        // Layer 3, with strokes and images composited, is drawn into the page
                        // bitmap and saved as the snapshot.
                        this.renderer.setLayerBitmap(3, pageBitmap);
                        CancellationUtils.checkInterrupted();
                        this.filePersistence.saveBitmap(pageBitmap, page.snapshotUri);
                        CancellationUtils.checkInterrupted();
                        renderedPage = pageBitmap;
                    }

                    // The thumbnail is downsampled from the finished page; a page with neither
                    // strokes nor images only gets its snapshot and thumbnail files prepared.
                    if (renderedPage != null) {
                        BitmapSampling.a(renderedPage, thumbnailBitmap);
                        CancellationUtils.checkInterrupted();
                        this.filePersistence.saveBitmap(thumbnailBitmap, page.thumbUri);
                        CancellationUtils.checkInterrupted();
                    } else {
                        this.filePersistence.prepareFile(page.snapshotUri);
                        this.filePersistence.prepareFile(page.thumbUri);
                    }

                    ImportCallback callback = this.callback;
                    if (callback != null) {
                        BookContentGenerationService service = ((ImportListener) callback).getService();
                        // Sent as a whole percentage: with progress 1 and 4 pages it sends 25.
                        service.updateProgress((int) (progress / pageCount * 100.0F));
                        progress += 1.0F;
                    }

                    ProgressListener listener = this.progressListener;
                    if (listener != null) {
                        String title = notebook.title;
                        ((BradaLixService) listener).updateImportProgress(title, progress / pageCount, 4);
                        progress += 1.0F;
                    }
                } finally {
                    if (!recycled) {
                        this.recycleBitmaps(images);
                    }

                    // Pages with images release the renderer and request a GC; stroke-only pages
                    // only reset it.
                    if (hasImages) {
                        this.renderer.release();
                        CancellationUtils.checkInterrupted();
                        System.gc();
                    } else {
                        this.renderer.reset();
                    }
                }

                // Set only after the page finished without throwing, so an interrupted run leaves
                // this page to be rendered again.
                page.imageCacheGenerated = true;
            }

            notebook.imageCacheGenerated = true;
        } finally {
            // The pooled bitmaps are recycled on every exit path, including cancellation.
            pageBitmap.recycle();
            thumbnailBitmap.recycle();
        }
    }

    /**
     * Must run before renderBook. Page and thumbnail sizes come from params, and sampling is fixed
     * at 1 so that bitmaps are requested at full size.
     */
    public final void configure(ContentGenerationParams params) {
        Context context = this.contextRef.get();
        this.pageOptions = new BitmapFactory.Options();
        this.pageOptions.outWidth = params.pageWidth;
        this.pageOptions.outHeight = params.pageHeight;
        this.pageOptions.inScaled = false;
        this.pageOptions.inSampleSize = 1;
        this.thumbnailOptions = new BitmapFactory.Options();
        this.thumbnailOptions.outWidth = params.thumbnailWidth;
        this.thumbnailOptions.outHeight = params.thumbnailHeight;
        this.thumbnailOptions.inSampleSize = 1;
        this.renderer = new HandlerRenderer(new WillCanvas(context), params.density, false);
        ToolsetLoader toolManager = (ToolsetLoader)context.getSystemService("ToolManager");
        this.renderer.setRenderTarget(toolManager.getToolset());
        // Registering before resize lets this object receive the size-change callback in which
        // glRenderer is created.
        this.renderer.renderListeners.add(this);
        this.renderer.resize(params.pageWidth, params.pageHeight);
        this.scale = params.density;
        this.pageBounds = new RectF(0.0F, 0.0F, (float)params.pageWidth, (float)params.pageHeight);
        // The tablet flag feeds DeviceUtils.scaleFor when renderBook picks its zoom.
        this.tablet = DeviceUtils.isDexModeNoExternal(context);
    }

    @Override
    public final void dispose() {
        this.renderer.dispose();
    }

    @Override
    public final <T> void onSizeChanged(RenderSurface<T> surface, int width, int height) {
        // Each size change creates a new texture handler and adds it as a renderer layer.
        this.glRenderer = new TextureMessageHandler(1, this.contextRef.get(), this.renderer);
        this.renderer.addLayer(this.glRenderer);
    }

    @Override
    public final <T> void onFrameDrawn(RenderSurface<T> surface, int width, int height) {
    }

    @Override
    public final void onRelease() {
    }

    public interface ImportCallback {
        void updatePageStart(int index, int total);

        void updatePageFinished(int index, int total, String message);
    }
}
