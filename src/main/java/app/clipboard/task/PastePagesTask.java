/*
 * Pastes the pages held in the clipboard cache into a notebook, on a background thread. Each
 * cached page is shallow-copied and moved to the target notebook. Its file URIs are cleared, it is
 * numbered after the notebook's pages, and it is stored with updatePageAndWait. The cached files
 * are then copied to the URIs the stored page now carries. The new pages come back in cache
 * iteration order, and an empty cache throws.
 */
package app.clipboard.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import app.device.FileUtils;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import app.media.ImageUris;
import app.media.ResourceCache;
import app.storage.DataPersistence;
import app.storage.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import observable.FlagUtils;

public class PastePagesTask extends AsyncTask<Integer, Void, List<Page>> {

    public static final String TAG = PastePagesTask.class.getSimpleName();

    public final Notebook document;
    public final ResourceCache clipboard;
    public final DataPersistence view;
    public final PathResolver paths;

    public PastePagesTask(PathResolver paths, ResourceCache cache, DataPersistence view, Notebook document) {
        this.paths = paths;
        this.clipboard = cache;
        this.document = document;
        this.view = view;
    }

    @Override
    public final List<Page> doInBackground(Integer... params) {
        final int pageNumber = params[0];

        // An empty cache throws at once rather than returning an empty list.
        if (clipboard.cache.isEmpty())
            throw new RuntimeException("Attempted pasting on an empty clipboard, this should never happen!");

        int i = 0;
        List<Page> pagesToInsert = new ArrayList<>();
        for (Page page : clipboard.cache.keySet()) {
            ImageUris uris = clipboard.cache.get(page);
            final Page pasted = Page.shallowCopy(page);
            pasted.notebook = document;
            // The copy gets files of its own, named when it is stored.
            pasted.thumbUri = pasted.snapshotUri = pasted.legacyImageUri = pasted.vectorGraphicsUri = pasted.rasterGraphicsUri = null;
            // The pre-increment makes the first pasted page count plus one. With 5 pages the first
            // copy gets 6, the next 7, as long as pageCount() is unchanged.
            pasted.number = document.pageCount() + ++i;
            pasted.layout = FlagUtils.mergeFlags(pasted.layout, 2, true);
            pagesToInsert.add(pasted);
            // Must come before the copies below, which read the destination URIs from pasted after
            // storing has filled them in.
            view.updatePageAndWait(pasted);

            File from, to;

            // copy image
            CopyPagesTask.copyFile(uris.uri, pasted.vectorGraphicsUri, paths);
            // copy overlay image
            CopyPagesTask.copyFile(uris.thumbnailUri, pasted.snapshotUri, paths);
            CopyPagesTask.copyFile(uris.previewUri, pasted.rasterGraphicsUri, paths);
            CopyPagesTask.copyFile(uris.fullUri, pasted.thumbUri, paths);

            Uri legacyUri = page.sourceUri;
            // The source file is copied only when the page has one and it exists. A failure is
            // logged, and the paste goes on.
            if (legacyUri != null && paths.toFile(legacyUri).exists()) {
                try {
                    FileUtils.copyFile(paths.toFile(page.sourceUri), paths.toFile(pasted.sourceUri));
                } catch (IOException e) {
                    Log.e(TAG, "Legacy image copying failed when pasteing to page "+pasted.number, e);
                }
            }

            // Pairs the j-th image item with the j-th cached URI, so uriList must hold at least as
            // many entries as pasted.images. A failed copy here aborts the whole task, unlike the
            // copies above.
            for (int j = 0; j < pasted.images.size(); ++j) {
                ImageItem item = pasted.images.get(j);
                from = paths.toFile(uris.uriList.get(j));
                to = new File(paths.toPath(pasted.images.get(j).imageUri));
                try {
                    FileUtils.copyFile(from, to);
                } catch (IOException e) {
                    throw new RuntimeException("Failed copying image " + item.toString() + " from " + from.getAbsolutePath() + " to " + to.getAbsolutePath(), e);
                }
            }

        }
        return pagesToInsert;
    }
}
