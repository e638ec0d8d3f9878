package app.render.surface;

/**
 * The frame of an image layer render pass: its size and the GL texture of the shadow drawn around
 * highlighted layers, 0 until uploaded on the GL thread.
 */
public final class SyncTimer {
    public final int width;
    public final int height;
    public int texture;

    public SyncTimer(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
