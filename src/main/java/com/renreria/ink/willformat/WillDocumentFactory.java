package com.renreria.ink.willformat;

import android.content.Context;

import java.io.File;

/**
 * Creates WILL documents, each with its own working folder under the given cache folder.
 */
public class WillDocumentFactory {

    private final float density;
    private final File cacheFolder;
    private int count;

    public WillDocumentFactory(float density, File cacheFolder) {
        this.density = density;
        this.cacheFolder = cacheFolder;
    }

    /** Documents in the screen's density. */
    public WillDocumentFactory(Context context, File cacheFolder) {
        this(context.getResources().getDisplayMetrics().density, cacheFolder);
    }

    public WillDocument newDocument() {
        File folder;
        do {
            folder = new File(cacheFolder, "will" + (count++));
        } while (folder.exists());
        return new WillDocument(density, folder);
    }
}
