/*
 * Groups a page with the URIs of its image at several sizes and a list of further URIs. Each field
 * is set once in the constructor and never reassigned afterwards.
 */
package app.media;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.ink.Page;

public final class ImageUris {

    public final Page source;
    public final Uri uri;
    public final Uri thumbnailUri;
    public final Uri previewUri;
    public final Uri fullUri;
    public final List<Uri> uriList;

    /**
     * uriList is a raw ArrayList kept as passed in, so its element type is not checked when it is
     * stored.
     */
    public ImageUris(Page source, Uri uri, Uri thumbnailUri, Uri previewUri, Uri fullUri, ArrayList uriList) {
        this.source = source;
        this.uri = uri;
        this.thumbnailUri = thumbnailUri;
        this.previewUri = previewUri;
        this.fullUri = fullUri;
        this.uriList = uriList;
    }
}
