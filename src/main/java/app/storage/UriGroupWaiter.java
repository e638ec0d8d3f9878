package app.storage;

import android.graphics.Bitmap;
import android.net.Uri;

import app.device.FileUtils;
import app.export.PrintCallback;
import app.ink.Page;

import java.nio.ByteBuffer;

/**
 * Tracks the four image writes of one page save and acts once every slot passes isFinished(). Only
 * when all four are also isReady() are they published and the page record updated; otherwise the
 * manager is told the save failed.
 */
public final class UriGroupWaiter implements ImageStore.BatchCallback {

    public interface Completion {
    }

    public Completion listener;
    public final Object lock = new Object();
    public Page request;
    public Page requestCopy;
    public final boolean preferLocal;

    public boolean started = false;
    // Set under lock when the four slots are first all handled, so completion runs only once.
    // started is not used for this: the manager sets it when the save starts.
    public boolean completed = false;

    public ImageRequest<Bitmap> thumbSlot;
    public ImageRequest<Bitmap> previewSlot;
    public ImageRequest<Bitmap> fullSlot;
    public ImageRequest<ByteBuffer> dataSlot;

    public UriGroupWaiter(Page request, boolean preferLocal, PathResolver s,
                          PageImageManager listener) {
        this.listener = listener;
        this.preferLocal = preferLocal;
        this.request = request;
        // Publishing reads its URIs from this deep copy. uriU is the only field changed later, and
        // it is set on both objects.
        this.requestCopy = Page.deepCopy(request);
        thumbSlot = new ImageRequest<>(s.getDocUri());
        previewSlot = new ImageRequest<>(s.getPreviewUri());
        fullSlot = new ImageRequest<>(s.getTmpUri());
        dataSlot = new ImageRequest<>(s.getSharedUri());
        // Only a page that needs an update starts thumb and preview in state 2. Full and data also
        // need isSaveDue(); otherwise they keep the state ImageRequest starts with.
        if (requestCopy.needsUpdate()) {
            thumbSlot.state = 2;
            previewSlot.state = 2;
            if (requestCopy.isSaveDue()) {
                fullSlot.state = 2;
                dataSlot.state = 2;
            }
        }
    }

    /**
     * Every URI in a saved batch gets state 4.
     */
    @Override
    public final void onBatchSaved(Uri[] uris, Object result) {
        setUriState(uris, 4);
    }

    /**
     * SaveTask reports a failed save here, so every URI in that batch gets state 5.
     */
    @Override
    public final void onBatchDeleted(Uri[] uris) {
        setUriState(uris, 5);
    }

    /**
     * A URI that matches no slot is ignored. If two slots shared a URI, only the first in the
     * chain below would change.
     */
    public final void setUriState(Uri[] uris, int state) {
        boolean complete;
        synchronized (lock) {
            for (Uri uri : uris) {
                if (uri.equals(thumbSlot.uri)) {
                    thumbSlot.state = state;
                } else if (uri.equals(previewSlot.uri)) {
                    previewSlot.state = state;
                } else if (uri.equals(fullSlot.uri)) {
                    fullSlot.state = state;
                } else if (uri.equals(dataSlot.uri)) {
                    dataSlot.state = state;
                }
            }
            complete = !completed && thumbSlot.isFinished() && previewSlot.isFinished() &&
                    fullSlot.isFinished() && dataSlot.isFinished();
            if (complete) {
                completed = true;
            }
        }
        if (complete) {
            // all requests handled
            boolean success = thumbSlot.isReady() && previewSlot.isReady() &&
                    fullSlot.isReady() && dataSlot.isReady();
            // The constructor only accepts a PageImageManager, so this cast holds unless listener
            // is reassigned.
            PageImageManager manager = (PageImageManager) listener;
            if (success) {
                // non-short-circuit so that every slot gets published; the save writes the page's
                // cache bitmap into thumbSlot and its small thumbnail into previewSlot
                boolean saved = true & manager.publish(thumbSlot, requestCopy.snapshotUri)
                        & manager.publish(previewSlot, requestCopy.thumbUri)
                        & manager.publish(fullSlot, requestCopy.rasterGraphicsUri);
                // If a file already exists at the current data URI, a fresh URI is made and set on
                // both page objects. The old file is deleted only after the data slot is published
                // to the new URI.
                Uri oldUri = null;
                Uri currentUri = request.vectorGraphicsUri;
                if (manager.pathResolver.toFile(currentUri).exists()) {
                    Uri newUri = manager.pathResolver.getPageUri(request);
                    request.vectorGraphicsUri = newUri;
                    requestCopy.vectorGraphicsUri = newUri;
                    oldUri = currentUri;
                }
                boolean dataSaved = manager.publish(dataSlot, requestCopy.vectorGraphicsUri);
                saved = saved & dataSaved;
                if (oldUri != null) {
                    if (dataSaved) {
                        FileUtils.deleteRecursively(manager.pathResolver.toFile(oldUri), false);
                    } else {
                        request.vectorGraphicsUri = oldUri;
                        requestCopy.vectorGraphicsUri = oldUri;
                    }
                }
                // lastModified is stamped and the page record written only if all four publishes
                // succeeded.
                if (saved) {
                    request.lastModified = System.currentTimeMillis();
                    requestCopy.lastModified = System.currentTimeMillis();
                    manager.dataPersistence.updatePageAsync(request, new PrintCallback(manager, this));
                } else {
                    manager.onSaveFinished(this, false);
                }
            } else {
                manager.onSaveFinished(this, false);
            }
        }
    }
}
