package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

/**
 * Base of the gesture detectors. A GestureManager feeds it the touch interaction; it reports to its
 * listener and announces its gestures through dispatchGestureEvent, so that the manager can tell
 * the other handlers (onGestureEvent) and stop those that lost the interaction.
 * Flags of a gesture event: 1 possible, 2 not taken, 3 taken (continuous), 4 eaten (instant).
 */
public abstract class GestureHandler<L extends GestureListener> implements TouchInteractionHandler.TouchInteractionListener {

    public static final int PRIORITY_DEFAULT = 0;

    public enum GestureType {
        INSTANT,
        CONTINUOUS
    }

    protected final L listener;
    private final boolean eventHandlingDefault;
    private final int priority;
    private boolean inInteraction;
    private GestureManager manager;

    public GestureHandler(L listener) {
        this(listener, false, PRIORITY_DEFAULT);
    }

    public GestureHandler(L listener, int priority) {
        this(listener, false, priority);
    }

    public GestureHandler(L listener, boolean eventHandlingDefault) {
        this(listener, eventHandlingDefault, PRIORITY_DEFAULT);
    }

    public GestureHandler(L listener, boolean eventHandlingDefault, int priority) {
        this.listener = listener;
        this.eventHandlingDefault = eventHandlingDefault;
        this.priority = priority;
    }

    /**
     * True for a gesture that a handler took or ate, which ends the others' interactions.
     */
    public static boolean isGestureHandled(GestureType type, int flags) {
        return (type == GestureType.CONTINUOUS && flags == 3) || (type == GestureType.INSTANT && flags == 4);
    }

    public L getListener() {
        return listener;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isEventHandlingDefault() {
        return eventHandlingDefault;
    }

    public boolean isInInteraction() {
        return inInteraction;
    }

    public void setInInteraction(boolean inInteraction) {
        this.inInteraction = inInteraction;
    }

    void setManager(GestureManager manager) {
        this.manager = manager;
    }

    /**
     * Whether this handler may start on the event; the listener decides.
     */
    public boolean isDetectionAllowed(MotionEvent event) {
        return listener == null || listener.onGestureDetectionTriggered(event);
    }

    /**
     * Announces a gesture of this handler to the others through the manager.
     */
    public void dispatchGestureEvent(GestureType type, int flags, long startTimeMs) {
        if (manager != null) {
            manager.onGestureEvent(this, type, flags, startTimeMs);
        }
    }

    /**
     * Another handler announced a gesture; wasHandled is true when it took or ate it.
     */
    public void onGestureEvent(GestureType type, int flags, long eventTime, boolean wasHandled) {
        if (wasHandled && inInteraction) {
            cancelInteractionHandling();
            if (listener != null) {
                listener.onGestureInterrupted();
            }
        }
    }

    /**
     * Stops the current interaction without reporting a gesture.
     */
    public abstract void cancelInteractionHandling();
}
