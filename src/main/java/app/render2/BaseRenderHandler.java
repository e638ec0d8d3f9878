package app.render2;

import app.render.surface.RenderLayer;
import app.render.surface.RenderSurface;

/**
 * A render layer for the page tile system.
 */
public abstract class BaseRenderHandler<T> extends RenderLayer<T, RenderSurface<T>> {

    public BaseRenderHandler(RenderSurface<T> view) {
        super(2, view);
    }

    /**
     * Must remove any queued frame; drawTiles calls it once no tile animates.
     */
    public abstract void cancelFrame();
}
