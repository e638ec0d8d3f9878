/*
 * Base class for a drawing layer kept in a RenderSurface under layerId. RenderTask calls onResize
 * on the first frame and onDraw on later ones. RenderSurface.destroyLayers calls release.
 */
package app.render.surface;

import app.ui2.Disposable2;

import app.drawing.StrokeRenderer2;

public abstract class RenderLayer<T, R extends RenderSurface<T>> implements Disposable2 {

    public final int layerId;
    public R surface;

    public RenderLayer(int layerId, R surface) {
        this.layerId = layerId;
        this.surface = surface;
    }

    public abstract HandleResult createFrame(T surfaceHolderFrom);

    public abstract void onDraw(int width, int height);

    public abstract void onResize(int width, int height, StrokeRenderer2.Orientation orientation);

    public abstract void release();

}
