/*
 * Routes each hover event to the registered listeners by its masked action: enter and exit go to
 * their own callbacks, a button press goes to the callback for the stylus primary, stylus
 * secondary or mouse secondary button, and every other action, hover moves and button releases
 * included, goes to onHover. Dispatch stops at the first listener that returns true, and that true
 * goes back to the caller; false means no listener used the event.
 */
package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the drawing surface's hover events (a stylus above the screen) to its listeners, in the
 * order they registered, until one uses the event.
 */
public class HoverManager {

    /**
     * Each callback returns true to claim the event, which keeps it from later listeners; the
     * button callbacks default to false so a listener that ignores buttons passes presses on.
     */
    public interface HoverListener {
        boolean onHoverEnter(MotionEvent event);

        boolean onHover(MotionEvent event);

        boolean onHoverExit(MotionEvent event);

        default boolean onPrimaryButtonClick(MotionEvent event) {
            return false;
        }

        default boolean onSecondaryButtonClick(MotionEvent event) {
            return false;
        }

        default boolean onMouseSecondaryButtonClick(MotionEvent event) {
            return false;
        }
    }

    private final List<HoverListener> listeners = new ArrayList<>();

    public void registerHoverListener(HoverListener listener) {
        // A listener already in the list, by equals, is not added again, so it gets each event at
        // most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean onHoverEvent(MotionEvent event) {
        // Iterating over a copy lets a listener register another during dispatch without a
        // ConcurrentModificationException; the new one only gets events from the next call on.
        for (HoverListener listener : new ArrayList<>(listeners)) {
            boolean handled;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    handled = listener.onHoverEnter(event);
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                    handled = listener.onHoverExit(event);
                    break;
                case MotionEvent.ACTION_BUTTON_PRESS:
                    handled = buttonClick(listener, event);
                    break;
                default:
                    handled = listener.onHover(event);
                    break;
            }
            if (handled) {
                return true;
            }
        }
        return false;
    }

    /**
     * A stylus button (primary or secondary) or a mouse's secondary button was pressed.
     */
    private static boolean buttonClick(HoverListener listener, MotionEvent event) {
        int button = event.getActionButton();
        if (button == MotionEvent.BUTTON_STYLUS_PRIMARY) {
            return listener.onPrimaryButtonClick(event);
        }
        if (button == MotionEvent.BUTTON_STYLUS_SECONDARY) {
            return listener.onSecondaryButtonClick(event);
        }
        if (button == MotionEvent.BUTTON_SECONDARY) {
            return listener.onMouseSecondaryButtonClick(event);
        }
        // Any other button, such as the mouse primary, is left unclaimed, so dispatch moves on to
        // the next listener.
        return false;
    }
}
