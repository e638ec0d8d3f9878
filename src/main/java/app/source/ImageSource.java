package app.source;

/**
 * A place an image is written to: its file and its uri. The fields are kept as objects, as the
 * writers cast them to File and Uri.
 */
public final class ImageSource {
    public final Object file;
    public final Object uri;
    public final int mode;

    public ImageSource(Object file, Object uri, int mode) {
        this.file = file;
        this.uri = uri;
        this.mode = mode;
    }
}
