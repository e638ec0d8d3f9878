package app.render.shaders;

import app.touch.GlUtils;

/**
 * A linked program drawing one textured quad: destination corners in pixels, source corners in
 * texture pixels mapped through a texture matrix, and an RGBA colour filter (the names of
 * shaders/BetterTextureShader.vsh).
 */
public class ShaderProgram {
    public final int programId;
    public final int projectionMatrixLocation;
    public final int textureMatrixLocation;
    public final int dstPositionLocation;
    public final int srcPositionLocation;
    public final int textureLocation;
    public final int colorFilterLocation;

    /** The program must be linked on the current GL context. */
    public ShaderProgram(int programId) {
        this.programId = programId;
        projectionMatrixLocation = GlUtils.uniformLocation(programId, "u_projection");
        textureMatrixLocation = GlUtils.uniformLocation(programId, "u_textureMatrix");
        dstPositionLocation = GlUtils.attribLocation(programId, "a_position");
        srcPositionLocation = GlUtils.attribLocation(programId, "a_srcPosition");
        textureLocation = GlUtils.uniformLocation(programId, "u_texture");
        colorFilterLocation = GlUtils.uniformLocation(programId, "u_colorFilter");
    }
}
