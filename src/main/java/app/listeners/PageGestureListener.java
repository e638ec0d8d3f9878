/*
 * Gesture listener that adds a callback for a page gesture.
 */
package app.listeners;

import com.renreria.bamboopapertab.gesture.GestureListener;

public interface PageGestureListener extends GestureListener {
    public void onPageGesture();

}
