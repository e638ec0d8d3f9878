/*
 * Copies every file of a set of pages into the download folder, off the UI thread. For each page
 * it returns a shallow copy of the page plus the new URIs. doInBackground empties that folder
 * first. It then copies four page images and each non-deleted image item to URIs built from
 * notebook id, page number and a per-page timestamp. copyFile is the shared helper and
 * PastePagesTask also uses it.
 */
package app.clipboard.task;

import android.net.Uri;
import android.os.AsyncTask;

import app.device.FileUtils;
import app.ink.ImageItem;
import app.ink.Page;
import app.media.ImageUris;
import app.storage.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CopyPagesTask extends AsyncTask<Page, Void, ArrayList<ImageUris>> {

    public final PathResolver paths;

    public CopyPagesTask(PathResolver paths) {
        this.paths = paths;
    }

    @Override
    public final ArrayList<ImageUris> doInBackground(Page... pages) {
        ArrayList<ImageUris> data = new ArrayList<>();
        File internalFolder = paths.toFile(paths.getDownloadUri());
        // Runs before the loop, so files left from an earlier copy are removed before any new file
        // is written.
        FileUtils.deleteRecursively(internalFolder, false);
        for (Page page : pages) {
            Uri imageUri, overlayUri, previewUri, backgroundUri;
            ArrayList<Uri> itemUris;
            // Each page takes one timestamp, shared by all of its URIs. Each later page in the
            // loop reads the clock again.
            long timestamp = System.currentTimeMillis();

            // ********************
            // COPY IMAGES
            // ********************

            imageUri = paths.buildImageUri(page.notebook.id, page.number, timestamp);
            copyFile(page.vectorGraphicsUri, imageUri, paths);

            overlayUri = paths.buildOverlayUri(page.notebook.id, page.number, timestamp);
            copyFile(page.snapshotUri, overlayUri, paths);

            previewUri = paths.buildPreviewUri(page.notebook.id, page.number, timestamp);
            copyFile(page.rasterGraphicsUri, previewUri, paths);

            backgroundUri = paths.buildBackgroundUri(page.notebook.id, page.number, timestamp);
            copyFile(page.thumbUri, backgroundUri, paths);

            Page shallowCopy = Page.shallowCopy(page);

            // ********************
            // COPY IMAGE ITEMS
            // ********************

            itemUris = new ArrayList<>();
            for (ImageItem item : page.images) {
                // Deleted items are skipped, so itemUris holds only live items, in page order.
                // With three images where the second is deleted, it has two entries, for the first
                // and the third.
                if (!item.deleted) {
                    Uri uri = paths.buildImageItemUri(
                            item,
                            page.number,
                            page.notebook.id,
                            timestamp);
                    copyFile(item.imageUri, uri, paths);
                    itemUris.add(uri);
                }
            }
            data.add(new ImageUris(shallowCopy, imageUri, overlayUri, previewUri, backgroundUri, itemUris));
        }
        return data;
    }

    /**
     * Resolves both URIs to files, creates the destination's missing parent folders and copies. An
     * IOException is only printed, so callers are not told the copy failed and go on.
     */
    public static void copyFile(Uri source, Uri destination, PathResolver paths) {
        File sourceFile = paths.toFile(source);
        File destinationFile = paths.toFile(destination);
        destinationFile.getParentFile().mkdirs();
        try {
            FileUtils.copyFile(sourceFile, destinationFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
