/*
 * Wraps a linked GL program handle and looks up, once at construction, its projection and texture
 * uniforms and its position, UV and color attributes; it creates no brush.
 */
package app.render.shaders;

import android.content.Context;

import app.touch.GlUtils;

import com.renreria.ink.rasterization.StrokeBrush;

public final class ColoredTexturedProgram extends GlProgram {
    public final int projectionLocation;
    public final int positionLocation;
    public final int uvCoordsLocation;
    public final int textureLocation;
    public final int colorLocation;

    public ColoredTexturedProgram(int handle) {
        super(handle);
        projectionLocation = GlUtils.uniformLocation(handle, "u_projection");
        positionLocation = GlUtils.attribLocation(handle, "a_position");
        uvCoordsLocation = GlUtils.attribLocation(handle, "a_uvCoords");
        textureLocation = GlUtils.uniformLocation(handle, "u_texture");
        // a_color is an attribute, so color is supplied per vertex rather than as one uniform.
        colorLocation = GlUtils.attribLocation(handle, "a_color");
    }

    @Override
    public StrokeBrush createBrush(Context context) {
        return null;
    }
}
