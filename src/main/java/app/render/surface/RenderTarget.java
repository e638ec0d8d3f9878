package app.render.surface;

/**
 * What a render task draws for: a surface whose layers it resizes and draws.
 */
public interface RenderTarget {
}
