package app.brush.config;

import com.renreria.ink.rasterization.StrokeBrush;

import app.render.shaders.GlProgram;

/**
 * Class that stores information about a {@link com.renreria.ink.rasterization.StrokeBrush StrokeBrush} implementation.
 */
public final class ToolBrush
{
    /** StrokeBrush implementation. */
    public StrokeBrush strokeBrush;

    /** StrokeBrush specification that will be used for loading the stroke brush implementation. */
    public GlProgram spec;

    /**
     * Only the spec is set. strokeBrush stays null until assigned.
     */
    public ToolBrush( GlProgram spec )
    {
        this.spec = spec;
    }
}
