/*
 * Stands in for the device's EGL (com.google.android.gles_jni.EGLImpl, whose native side the host
 * Robolectric doesn't have; javax.microedition.khronos.egl.EGLContext.getEGL() hands out this
 * class). Displays, configs, contexts and surfaces are plain handles that every call accepts, so
 * the renderer's thread can bind, make current and swap; the ink stand-in draws on bitmaps, so
 * nothing is drawn here.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

    private static final AtomicLong NEXT = new AtomicLong(1);
    private EGLContext currentContext;
    private EGLDisplay currentDisplay;
    private EGLSurface currentSurface;

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        // The attributes are ignored and exactly one config is always reported, unlike real EGL,
        // which returns only the configs matching them.
        if (configs != null && size > 0) {
            configs[0] = new EGLConfigImpl(NEXT.getAndIncrement());
        }
        if (count != null) {
            count[0] = 1;
        }
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
        return new EGLContextImpl(NEXT.getAndIncrement());
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        return new EGLSurfaceImpl(NEXT.getAndIncrement());
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
        return new EGLSurfaceImpl(NEXT.getAndIncrement());
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        return new EGLSurfaceImpl(NEXT.getAndIncrement());
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // This always fails and leaves value unset, where a device's EGL fills in the attribute's
        // value.
        return false;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        return eglChooseConfig(display, null, configs, size, count);
    }

    @Override
    public synchronized EGLContext eglGetCurrentContext() {
        return currentContext != null ? currentContext : EGL10.EGL_NO_CONTEXT;
    }

    @Override
    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return currentDisplay != null ? currentDisplay : EGL10.EGL_NO_DISPLAY;
    }

    @Override
    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return currentSurface != null ? currentSurface : EGL10.EGL_NO_SURFACE;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object displayId) {
        return new EGLDisplayImpl(1);
    }

    @Override
    public int eglGetError() {
        // Success is reported even after a call that returned false.
        return EGL10.EGL_SUCCESS;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (version != null && version.length >= 2) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        currentDisplay = display;
        currentSurface = draw;
        currentContext = context;
        return true;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        // This is empty for every name, where EGL returns vendor, version or extension strings.
        return "";
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
