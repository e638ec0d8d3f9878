/*
 * Default TouchMoveListener that accepts every gesture detection by returning true, ignores
 * interruption, and returns false from begin, end and move, so subclasses override only the
 * callbacks they need.
 */
package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

public class TouchMoveListenerAdapter implements TouchMoveListener
{
    @Override
    public boolean onGestureDetectionTriggered(MotionEvent event)
    {
        return true;
    }

    @Override
    public void onGestureInterrupted()
    {
    }

    @Override
    public boolean onTouchBegin(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onTouchEnd(MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onTouchMove(MotionEvent event)
    {
        return false;
    }
}
