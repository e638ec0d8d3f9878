package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

/**
 * Base of the listeners that gesture handlers report to.
 */
public interface GestureListener {

    /**
     * Asked before a handler starts detecting on this event; false keeps the handler out.
     */
    default boolean onGestureDetectionTriggered(MotionEvent event) {
        return true;
    }

    /**
     * Another handler took the interaction, or it was cancelled.
     */
    default void onGestureInterrupted() {
    }
}
