/*
 * Base for gesture modes driven by a CreationModeController: subclasses implement start and stop,
 * and register GestureListener instances keyed by class through putListener so getListener can
 * find them later. refreshState resets the controller's document source and asks it to render
 * again.
 */
package app.listeners;

import android.content.Context;

import app.ui2.BackInterceptor;

import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.gesture.GestureListener;

import java.util.HashMap;

public abstract class BaseGestureHandler implements BackInterceptor {
    public final CreationModeController controller;
    /**
     * Null until the first putListener call; getListener treats that as an empty map and returns
     * null.
     */
    public HashMap<Class<? extends GestureListener>, GestureListener> listeners;

    public BaseGestureHandler(CreationModeController controller) {
        this.controller = controller;
    }

    public final Context getContext() {
        return controller.getContext();
    }

    public final <T extends GestureListener> T getListener(Class<T> clazz) {
        return listeners == null ? null : (T) listeners.get(clazz);
    }

    public void refreshState() {
        controller.documentSource.reset();
        controller.documentSource.requestRender();
    }

    public abstract void start();
    public abstract void stop();

    @Override
    public boolean isBackBlocked() {
        // By default back presses pass through; subclasses override this to intercept them.
        return false;
    }

    public final <T extends GestureListener> void putListener(Class<T> clazz, T gestureListener) {
        if (listeners == null)
            listeners = new HashMap<Class<? extends GestureListener>, GestureListener>();
        // A second put for the same class replaces the earlier listener.
        listeners.put(clazz, gestureListener);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }
}
