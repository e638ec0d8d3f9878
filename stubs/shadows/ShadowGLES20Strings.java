/*
 * Stands in for the device's OpenGL ES driver (android.opengl.GLES20's natives, which the host
 * Robolectric leaves answering null or 0), as a Robolectric shadow: the driver's names (glGetString),
 * fresh names for the shaders, programs, textures and framebuffers made, and success for compiles,
 * links and framebuffers. Nothing is drawn; the ink stand-in draws on bitmaps.
 */
package shadows;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(GLES20.class)
public class ShadowGLES20Strings {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
            case GLES20.GL_RENDERER:
                return "Robolectric";
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0";
            default:
                return "";
        }
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return NEXT.getAndIncrement();
    }

    @Implementation
    protected static int glCreateProgram() {
        return NEXT.getAndIncrement();
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, int[] params, int offset) {
        params[offset] = name == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, int[] params, int offset) {
        params[offset] = name == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            textures[offset + i] = NEXT.getAndIncrement();
        }
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        for (int i = 0; i < n; i++) {
            framebuffers[offset + i] = NEXT.getAndIncrement();
        }
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }
}
