package app.render.surface;

/**
 * A layer that acts on the surface itself (layer id 1): it hands its messages straight on to the
 * surface, which it exposes.
 */
public abstract class RenderLayerBase<T> extends RenderLayer<T, RenderSurface<T>> {

    public static final int LAYER_ID = 1;

    public final RenderSurface<T> exposed;

    public RenderLayerBase(RenderSurface<T> surface) {
        super(LAYER_ID, surface);
        this.exposed = surface;
    }
}
