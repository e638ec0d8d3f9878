/*
 * Callbacks a RenderSurface fires when its viewport size is set, after each drawn frame, and when
 * its layers are released.
 */
package app.render.surface;

public interface RenderListener {

    void onRelease();

    <T> void onSizeChanged(RenderSurface<T> renderSurface, int width, int height);

    <T> void onFrameDrawn(RenderSurface<T> renderSurface, int width, int height);

}
