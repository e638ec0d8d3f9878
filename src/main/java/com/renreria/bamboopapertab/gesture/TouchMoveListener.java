/*
 * Receives begin, move and end callbacks for a touch, each with its MotionEvent.
 */
package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

public interface TouchMoveListener extends GestureListener
{
    public boolean onTouchBegin(MotionEvent event);

    public boolean onTouchEnd(MotionEvent event);

    public boolean onTouchMove(MotionEvent event);
}
