/*
 * Collects everything one page needs from storage. There is a main request for the page's vector
 * graphics and thumb requests for its raster graphics and for each image that is not deleted.
 * Every request starts at state 2, which means unfinished. PageImageManager queues decode tasks in
 * tasks; as they run, their ImageCallback results are recorded under lock. Once every request is
 * finished, the loader calls finishLoad on the manager.
 */
package app.storage;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import app.ink.ImageItem;
import app.ink.Page;

public final class PageBitmapLoader implements ImageStore.ImageCallback {
    public final Object lock = new Object();
    public Page page;
    public ArrayList<ImageLoadTask> tasks;
    public LoadCallback listener;
    public ImageRequest<PageData> mainRequest;
    public ArrayList<ImageRequest<Bitmap>> thumbRequests;

    /**
     * Only the first request with a matching uri is updated. An unknown uri changes nothing.
     */
    public final void updateThumb(Uri uri, Bitmap bitmap, int state) {
        Iterator<ImageRequest<Bitmap>> it = this.thumbRequests.iterator();
        while (true) {
            if (!it.hasNext()) {
                return;
            }
            ImageRequest<Bitmap> thumb = it.next();
            if (thumb.uri.equals(uri)) {
                thumb.state = state;
                thumb.payload = bitmap;
                return;
            }
        }
    }

    public interface LoadCallback {
    }

    public PageBitmapLoader(Page page, PageImageManager listener) {
        this.listener = listener;
        this.page = page;
        // The raster request goes first in thumbRequests, and finishLoad recognises it by
        // comparing uris with the page.
        ImageRequest<Bitmap> cache = new ImageRequest<>(page.rasterGraphicsUri);
        // Starting at state 2 keeps isComplete false until a result arrives for this request.
        cache.state = 2;
        this.mainRequest = new ImageRequest<>(page.vectorGraphicsUri);
        this.mainRequest.state = 2;
        this.thumbRequests = new ArrayList<>();
        this.thumbRequests.add(cache);
        Iterator<ImageItem> it = ((ArrayList<ImageItem>) page.images).iterator();
        while (it.hasNext()) {
            ImageItem image = it.next();
            // Deleted images get no request, so finishLoad leaves their bitmaps untouched.
            if (!image.deleted) {
                ImageRequest<Bitmap> thumbRequest = new ImageRequest<>(image.imageUri);
                thumbRequest.state = 2;
                this.thumbRequests.add(thumbRequest);
            }
        }
        this.tasks = new ArrayList<>();
    }

    /* Stores a finished request and notifies the listener once every request is done. */
    public final void onLoadResult(Uri uri, Object data, int state) {
        boolean completed;
        // The update and the completion check happen under the same lock. The thread that records
        // the last outstanding result therefore sees every request finished.
        synchronized (this.lock) {
            if (uri.equals(this.mainRequest.uri)) {
                this.mainRequest.payload = (PageData) data;
                this.mainRequest.state = state;
            } else {
                updateThumb(uri, (Bitmap) data, state);
            }
            completed = isComplete();
        }
        // finishLoad is called outside the lock and casts the listener, so the listener must be a
        // PageImageManager.
        if (completed) {
            ((PageImageManager) this.listener).finishLoad(this);
        }
    }

    @Override // app.storage.ImageStore.ImageCallback
    public final void onImageSaved(Uri uri, Object data) {
        // State 4 marks a successful load, and the data becomes the payload.
        onLoadResult(uri, data, 4);
    }

    public final boolean isComplete() {
        // The main request is checked first; then every thumb request must be finished as well.
        if (!this.mainRequest.isFinished()) {
            return false;
        }
        Iterator<ImageRequest<Bitmap>> it = this.thumbRequests.iterator();
        while (it.hasNext()) {
            ImageRequest<Bitmap> thumb = it.next();
            if (!thumb.isFinished()) {
                return false;
            }
        }
        return true;
    }

    @Override // app.storage.ImageStore.ImageCallback
    public final void onImageReady(Uri uri) {
        // State 5 marks a failed load, with a null payload.
        onLoadResult(uri, null, 5);
    }
}
