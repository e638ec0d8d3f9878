package app.render.surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The EGL state of one render task: display, an RGBA8888 OpenGL ES 2 context and the surface it
 * draws to (the task's window, or a 1x1 pbuffer while there is none).
 */
public final class EglHelper {

    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;

    public EGL10 egl;
    public EGLDisplay display = EGL10.EGL_NO_DISPLAY;
    public EGLConfig config;
    public EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
    public RenderTask owner;

    public EGL10 getEgl() {
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
        }
        return egl;
    }

    /**
     * Opens the display and makes the context, once.
     */
    public void start() {
        EGL10 egl = getEgl();
        if (display == EGL10.EGL_NO_DISPLAY || display == null) {
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
        }
        if (config == null) {
            int[] attributes = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            egl.eglChooseConfig(display, attributes, configs, 1, count);
            config = configs[0];
        }
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            eglContext = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                    new int[] {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        }
    }

    public boolean hasSurface() {
        return eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE;
    }

    /**
     * Makes the context current on this thread with the surface; false when that fails.
     */
    public boolean prepare() {
        if (!hasSurface()) {
            return false;
        }
        return getEgl().eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
    }

    public void swapBuffers() {
        if (hasSurface()) {
            getEgl().eglSwapBuffers(display, eglSurface);
        }
    }

    public void detachSurface() {
        if (display != null && display != EGL10.EGL_NO_DISPLAY) {
            getEgl().eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        }
    }

    public void destroySurface() {
        if (hasSurface()) {
            detachSurface();
            getEgl().eglDestroySurface(display, eglSurface);
        }
        eglSurface = EGL10.EGL_NO_SURFACE;
    }

    /**
     * A surface for the task's window, or a 1x1 pbuffer when it has none.
     */
    public void createSurface() {
        start();
        Object window = owner != null ? owner.nativeWindow : null;
        if (window != null) {
            eglSurface = getEgl().eglCreateWindowSurface(display, config, window, null);
        } else {
            eglSurface = getEgl().eglCreatePbufferSurface(display, config,
                    new int[] {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
        }
        prepare();
    }

    /**
     * Frees the surface, the context and the display.
     */
    public void release() {
        destroySurface();
        if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
            getEgl().eglDestroyContext(display, eglContext);
            eglContext = EGL10.EGL_NO_CONTEXT;
        }
        if (display != null && display != EGL10.EGL_NO_DISPLAY) {
            getEgl().eglTerminate(display);
            display = EGL10.EGL_NO_DISPLAY;
        }
        config = null;
    }
}
