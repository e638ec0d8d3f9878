/*
 * Holds the render-thread state of one RenderSurface: its EglHelper, target, native window, size
 * and whether a first frame has run. attachSurface creates a window surface if none exists,
 * prepares EGL, stores the size and draws. The first drawFrame sets the target's viewport and lets
 * each layer resize. Later calls scroll the delegate to a changed size, draw every layer and
 * notify listeners.
 */
package app.render.surface;

import javax.microedition.khronos.egl.EGL10;

public final class RenderTask {

    public boolean started;
    public RenderTarget surface;
    public int width, height;
    public Object nativeWindow;
    public EglHelper egl;

    public RenderTask(EglHelper egl, RenderTarget renderTarget) {
        this.egl = egl;
        this.surface = renderTarget;
        // Links the helper back to this task.
        egl.owner = this;
    }

    public final <T> void attachSurface(T nativeWindow, int width, int height) {
        this.nativeWindow = nativeWindow;
        EGL10 eglW = egl.getEgl();
        if (!egl.hasSurface()) {
            egl.eglSurface = eglW.eglCreateWindowSurface(egl.display, egl.config, nativeWindow, null);
        }
        // The result of prepare is ignored here, unlike in RenderSurface.resize, so a frame is
        // drawn either way.
        egl.prepare();
        this.width = width;
        this.height = height;
        drawFrame();
    }

    public final void drawFrame() {
        if (!started) {
            // setViewport below sets ready, so later frames can compare sizes.
            started = true;
            if (surface != null) {
                int width = this.width, height = this.height;
                RenderSurface<?> p = (RenderSurface<?>) surface;
                p.setViewport(width, height, p.zoom, p.orientation);
                if (p.layers != null) {
                    for (int i = 0; i < p.layers.size(); ++i) {
                        p.layers.valueAt(i).onResize(width, height, p.orientation);
                    }
                }
            }
        } else {
            if (surface != null) {
                int width = this.width, height = this.height;
                RenderSurface<?> p = (RenderSurface<?>) surface;
                if (p.ready) {
                    // getCanvasHeight is the height that scroll sets; getHeight is the layer's
                    // long side
                    if ((width != p.delegate.getWidth() || height != p.delegate.getCanvasHeight())) {
                        p.delegate.scroll(width, height);
                        p.requestRender();
                    }
                }

                if (p.layers != null) {
                    for (int i = 0; i < p.layers.size(); ++i) {
                        RenderLayer<?, ?> layer = p.layers.valueAt(i);
                        layer.onDraw(width, height);
                    }
                }
                for (RenderListener listener : p.renderListeners) {
                    listener.onFrameDrawn(p, width, height);
                }
            }
        }
    }

}
