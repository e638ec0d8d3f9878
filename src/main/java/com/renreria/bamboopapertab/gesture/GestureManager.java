package com.renreria.bamboopapertab.gesture;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Feeds a view's touch events to its gesture handlers, highest priority first: on the first
 * pointer down each allowed handler is asked to start, later events go to the handlers in
 * interaction, and the last pointer up (or a cancel) ends them. A gesture that one handler takes
 * stops the others.
 */
public class GestureManager {

    private final List<GestureHandler<?>> handlers = new ArrayList<>();
    private final TouchInteractionHandler interaction = new TouchInteractionHandler();
    /**
     * Where and with which tools each handler may start; null lets every handler start anywhere.
     */
    public GestureFilter<GestureHandler<?>> filter;

    public void registerGestureHandler(GestureHandler<?> handler) {
        handler.setManager(this);
        handlers.add(handler);
        Collections.sort(handlers, new Comparator<GestureHandler<?>>() {
            @Override
            public int compare(GestureHandler<?> a, GestureHandler<?> b) {
                return Integer.compare(b.getPriority(), a.getPriority());
            }
        });
    }

    public void unregisterGestureHandler(GestureHandler<?> handler) {
        if (handlers.remove(handler)) {
            handler.cancelInteractionHandling();
            handler.setManager(null);
        }
    }

    public void clearGestureHandlers() {
        for (GestureHandler<?> handler : new ArrayList<>(handlers)) {
            unregisterGestureHandler(handler);
        }
    }

    public List<GestureHandler<?>> getGestureHandlers() {
        return handlers;
    }

    /**
     * @return true when a handler used the event
     */
    public boolean onTouchEvent(MotionEvent event) {
        interaction.registerMotionEvent(event);
        boolean handled = false;
        int action = event.getActionMasked();
        List<GestureHandler<?>> current = new ArrayList<>(handlers);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                for (GestureHandler<?> handler : current) {
                    // A new interaction: a handler kept out of it (pen-only fingers) gets none of its events.
                    handler.setInInteraction(false);
                    if (isAllowed(handler, event)) {
                        handler.setInInteraction(true);
                        boolean started = handler.onTouchInteractionStart(interaction);
                        handled |= started || handler.isEventHandlingDefault();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                for (GestureHandler<?> handler : current) {
                    if (handler.isInInteraction()) {
                        handled |= handler.onTouchInteraction(interaction);
                    } else if (isAllowed(handler, event)) {
                        handler.setInInteraction(true);
                        handled |= handler.onTouchInteractionStart(interaction);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (GestureHandler<?> handler : current) {
                    if (handler.isInInteraction()) {
                        if (action == MotionEvent.ACTION_CANCEL) {
                            handler.cancelInteractionHandling();
                        } else {
                            handled |= handler.onTouchInteractionEnd(interaction);
                        }
                    }
                }
                interaction.recycle();
                break;
            default:
                for (GestureHandler<?> handler : current) {
                    if (handler.isInInteraction()) {
                        handled |= handler.onTouchInteraction(interaction);
                    }
                }
                break;
        }
        return handled;
    }

    private boolean isAllowed(GestureHandler<?> handler, MotionEvent event) {
        int index = event.getActionIndex();
        return handler.isDetectionAllowed(event) && (filter == null
                || filter.isHandlingAllowed(handler, event.getX(index), event.getY(index), event.getToolType(index)));
    }

    void onGestureEvent(GestureHandler<?> source, GestureHandler.GestureType type, int flags, long eventTime) {
        boolean handled = GestureHandler.isGestureHandled(type, flags);
        for (GestureHandler<?> handler : new ArrayList<>(handlers)) {
            if (handler != source) {
                handler.onGestureEvent(type, flags, eventTime, handled);
            }
        }
    }
}
