/*
 * Wraps a GestureListener, letting a gesture start only if an optional GestureFilter allows the
 * event's position and tool type; interruptions pass to the wrapped listener.
 */
package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

public class FilteredGestureListener implements GestureListener {

    private final GestureListener listener;

    private GestureFilter filter;

    public FilteredGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onGestureDetectionTriggered(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        int actionIndex = event.getActionIndex();
        int pointerToolType = event.getToolType(actionIndex);

        return filter == null || filter.isHandlingAllowed(this, eventX, eventY, pointerToolType);
    }

    @Override
    public void onGestureInterrupted() {
        listener.onGestureInterrupted();
    }


    public void setFilter(GestureFilter filter) {
        this.filter = filter;
    }
}
