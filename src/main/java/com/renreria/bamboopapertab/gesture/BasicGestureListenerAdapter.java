/*
 * Implements every BasicGestureListener callback as a no-op returning false, so a subclass
 * overrides only the gestures it needs. Each false tells BasicGestureHandler the gesture was not
 * taken.
 */
package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

public class BasicGestureListenerAdapter implements GestureListeners.BasicGestureListener {

    @Override
    public boolean onGestureDetectionTriggered(MotionEvent event) {
        return false;
    }

    @Override
    public void onGestureInterrupted() {

    }

    @Override
    public boolean onDoubleTap(BasicGestureHandler gd) {
        return false;
    }

    @Override
    public boolean onDrag(BasicGestureHandler gd) {
        return false;
    }

    @Override
    public boolean onDragEnd(BasicGestureHandler gd) {
        return false;
    }

    /**
     * Returning false makes BasicGestureHandler cancel the interaction instead of starting a drag.
     */
    @Override
    public boolean onDragStart(BasicGestureHandler gd) {
        return false;
    }

    @Override
    public boolean onLongPressEnd(BasicGestureHandler gd) {
        return false;
    }

    @Override
    public boolean onLongPressProgress(BasicGestureHandler gd) {
        return false;
    }

    @Override
    public boolean onLongPressStart(BasicGestureHandler gd) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(BasicGestureHandler gd) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(BasicGestureHandler gd) {
        return false;
    }
}
