package app.render.shaders;

/**
 * The quad program whose fragment shader (shaders/OvalCropTextureShader.fsh) crops the texture to
 * the oval inscribed in it. One instance is shared, replaced and read under lock.
 */
public final class OvalProgram extends ShaderProgram {
    public static final Object lock = new Object();
    public static OvalProgram instance;

    public OvalProgram(int programId) {
        super(programId);
    }
}
