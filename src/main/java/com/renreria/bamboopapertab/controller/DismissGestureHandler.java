/*
 * Turns one touch sequence into a dismiss gesture for the contextual menu. onTouchInteractionStart
 * records where and when the touch went down. onTouchInteraction fires a gesture at once when the
 * touch began in the bottom band of the screen, and resets the state when the finger moves beyond
 * the touch slop. onTouchInteractionEnd fires the gesture on release, but only if onActionSelected
 * reported a touch-shown menu or armed is set, and the finger stayed within the slop. Every
 * handler resets and returns false when inInteraction is false.
 */
package com.renreria.bamboopapertab.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import app.dialog.QuickActionListener;
import app.dialog.ShowMode;
import app.listeners.PageGestureListener;
import listeners.ScreenConfiguration;

import com.renreria.bamboopapertab.gesture.GestureHandler;
import com.renreria.bamboopapertab.gesture.TouchInteractionHandler;

/**
 * Dismisses the contextual menu on a tap that stays within the touch slop.
 */
public final class DismissGestureHandler extends GestureHandler<PageGestureListener> implements QuickActionListener {

    public PointF downPoint = new PointF();
    public long downTime;
    /**
     * The scaled slop in pixels, used both as the movement threshold and as the height of the
     * bottom-edge band.
     */
    public final int touchSlop;
    public ScreenConfiguration screen;
    public boolean inInteraction, dismissedByTouch, armed;

    public DismissGestureHandler(PageGestureListener parentListener, Context context) {
        super(parentListener, 1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final boolean isWithinTouchSlop(TouchInteractionHandler content) {
        if (!inInteraction) {
            return false;
        }

        PointF now = content.getLastMotionEventRawLocation();

        float dX = now.x - downPoint.x;
        float dY = now.y - downPoint.y;
        // This is the Euclidean distance in raw screen pixels. For example, dX 3 and dY 4 give 5,
        // which counts as within the slop when the slop is 8; the comparison is strict.
        double distance = Math.sqrt(dY * dY + dX * dX);
        return distance < touchSlop;
    }

    @Override
    public final void cancelInteractionHandling() {
        setInInteraction(false);
        dismissedByTouch =  armed = false;
    }

    @Override
    public final boolean onTouchInteraction(TouchInteractionHandler content) {
        if (!inInteraction) {
            cancelInteractionHandling();
            return false;
        }
        // The screen field must be assigned before touch events arrive. For example, with height
        // 1000 and slop 16, a touch that went down at y greater than 984 dismisses.
        boolean done = downPoint.y > screen.height - touchSlop;
        if (done) {
            // a touch starting at the bottom edge dismisses at once

            dispatchGestureEvent(GestureType.INSTANT, 4, downTime);

            this.listener.onPageGesture();
            cancelInteractionHandling();

            return true;
        }

        if (!isWithinTouchSlop(content)) {
            cancelInteractionHandling();
            return false;
        }

        return true;
    }

    @Override
    public final boolean onTouchInteractionEnd(TouchInteractionHandler content) {
        if (!inInteraction) {
            cancelInteractionHandling();
            return false;
        }

        // The flags are cleared afterwards whether or not the gesture fired, so each touch
        // sequence starts unarmed.
        if ((dismissedByTouch || armed) && isWithinTouchSlop(content)) {
            dispatchGestureEvent(GestureType.INSTANT, 4, downTime);
            this.listener.onPageGesture();
        }

        dismissedByTouch = armed = false;
        return true;
    }

    @Override
    public final boolean onTouchInteractionStart(TouchInteractionHandler content) {
        if (!inInteraction) {
            cancelInteractionHandling();
            return false;
        }

        MotionEvent e = content.getLastEvent();
        downTime = e.getEventTime();
        downPoint.set(e.getRawX(), e.getRawY());

        return true;
    }

    @Override
    public final void onActionSelected(DialogInterface dialog, ShowMode mode) {
        if (mode == ShowMode.TOUCH) {
            // Only menus shown by touch mark a touch dismissal; other show modes leave the flag
            // unchanged.
            dismissedByTouch = true;
        }
    }
}
