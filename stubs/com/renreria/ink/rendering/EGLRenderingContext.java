/*
 * Stand-in for the ink SDK's EGL context holder (the maker's renderer, which can't be had). The
 * program only makes canvases on an already bound GL thread (InkCanvas.create()); a canvas with its
 * own context makes an off-screen EGL14 context here.
 */
package com.renreria.ink.rendering;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;

public class EGLRenderingContext {

    /**
     * The sizes of the colour, depth and stencil buffers asked for.
     */
    public static class EGLConfiguration {
        public int red = 8;
        public int green = 8;
        public int blue = 8;
        public int alpha = 8;
        public int depth = 0;
        public int stencil = 0;
    }

    private final EGLConfiguration configuration;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private boolean initialized;

    public EGLRenderingContext(EGLConfiguration configuration) {
        this.configuration = configuration;
    }

    public void create() {
        create((Object) null);
    }

    public void create(SurfaceHolder holder) {
        create((Object) holder);
    }

    public void create(SurfaceTexture texture) {
        create((Object) texture);
    }

    private void create(Object window) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {
                EGL14.EGL_RED_SIZE, configuration.red, EGL14.EGL_GREEN_SIZE, configuration.green,
                EGL14.EGL_BLUE_SIZE, configuration.blue, EGL14.EGL_ALPHA_SIZE, configuration.alpha,
                EGL14.EGL_DEPTH_SIZE, configuration.depth, EGL14.EGL_STENCIL_SIZE, configuration.stencil,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (window != null) {
            surface = EGL14.eglCreateWindowSurface(display, configs[0], window, new int[] {EGL14.EGL_NONE}, 0);
        } else {
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        }
        initialized = context != null && context != EGL14.EGL_NO_CONTEXT;
        bindEGLContext();
    }

    public void bindEGLContext() {
        if (initialized && !isContextBoundToCurrentThread()) {
            EGL14.eglMakeCurrent(display, surface, surface, context);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isContextBoundToCurrentThread() {
        return initialized && context.equals(EGL14.eglGetCurrentContext());
    }

    public void destroy() {
        if (!initialized) {
            return;
        }
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        initialized = false;
    }
}
