/*
 * Wraps a linked GL program handle and caches the locations of its projection and texture uniforms
 * and its position and UV attributes; it supplies no brush.
 */
package app.render.shaders;

import android.content.Context;

import app.touch.GlUtils;

import com.renreria.ink.rasterization.StrokeBrush;

public final class TexturedProgram extends GlProgram {
    public final int projectionLocation;
    public final int positionLocation;
    public final int uvCoordsLocation;
    public final int textureLocation;

    public TexturedProgram(int handle) {
        super(handle);
        projectionLocation = GlUtils.uniformLocation(handle, "u_projection");
        positionLocation = GlUtils.attribLocation(handle, "a_position");
        uvCoordsLocation = GlUtils.attribLocation(handle, "a_uvCoords");
        textureLocation = GlUtils.uniformLocation(handle, "u_texture");
    }

    @Override
    public StrokeBrush createBrush(Context context) {
        // Returns null, so callers asking this program for a brush get none.
        return null;
    }
}
