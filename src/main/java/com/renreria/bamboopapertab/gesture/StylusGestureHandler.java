/*
 * Tracks a stylus pointer during a touch interaction, following its position and whether its
 * primary button was pressed at any point. When the tracked stylus lifts after a button press,
 * handleGesture calls the listener's onTapAndClick and dispatches an instant gesture event.
 * Tracking starts in onTouchInteractionStart if the stylus is the pointer that went down, or later
 * in onTouchInteraction once a stylus pointer appears. The lift is caught either in
 * onTouchInteraction, when no stylus pointer remains, or in onTouchInteractionEnd.
 */
package com.renreria.bamboopapertab.gesture;

import android.graphics.PointF;

public class StylusGestureHandler extends GestureHandler<GestureListeners.StylusGestureListener> {
    private static final boolean DEBUG = false;

    private static final String TAG = "StylusGestureHandler";

    private boolean hasPressedStylusButton;
    private int currentX;
    private int currentY;
    private int stylusPointerId;

    private long interactionStartTime;

    public StylusGestureHandler(GestureListeners.StylusGestureListener listener, int fastBackgroundHandlingFlag) {
        super(listener, fastBackgroundHandlingFlag);
    }

    /**
     * Dispatches code 4 when the listener handles the tap-and-click and code 2 otherwise, and
     * returns the listener's answer.
     */
    private boolean handleGesture() {
        boolean retVal = listener.onTapAndClick(this);
        int gestureType = 2;
        if (retVal) {
            gestureType = 4;
        }
        dispatchGestureEvent(GestureType.INSTANT, gestureType, interactionStartTime);
        return retVal;
    }

    @Override
    public void cancelInteractionHandling() {
        stylusPointerId = -1;
    }

    public int getCurrentX() {
        return currentX;
    }

    public int getCurrentY() {
        return currentY;
    }

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler interactionHandler) {
        boolean isStylusDown = false;
        int currentPointerIndex = interactionHandler.getInputDevicePointerId();

        // -1 from getInputDevicePointerId means no stylus pointer is down now.
        if (stylusPointerId != -1) {
            if (currentPointerIndex == -1) {
                if (stylusPointerId == interactionHandler.getLastPointerUpId()) {
                    PointF pos = interactionHandler.getLastPointerUpLocation();
                    currentX = (int) pos.x;
                    currentY = (int) pos.y;
                }
                if (hasPressedStylusButton) {
                    isStylusDown = handleGesture();
                }
                // The lifted stylus is no longer tracked, so the tap fires only once.
                stylusPointerId = -1;
                if (isStylusDown) {
                    return isStylusDown;
                }
            } else {
                PointF pos = interactionHandler.getCurrentPointerLocation(interactionHandler.findPointerIndex(stylusPointerId));
                currentX = (int) pos.x;
                currentY = (int) pos.y;
                // The button state is OR-ed in, so one press anywhere during contact is enough to
                // trigger on lift.
                hasPressedStylusButton |= interactionHandler.isInputDevicePrimaryButtonPressed();
                return hasPressedStylusButton;
            }
        }
        // A stylus pointer is present but not tracked yet
        if (currentPointerIndex != -1) {
            stylusPointerId = currentPointerIndex;
            PointF pos = interactionHandler.getCurrentPointerLocation(interactionHandler.findPointerIndex(currentPointerIndex));
            currentX = (int) pos.x;
            currentY = (int) pos.y;
            hasPressedStylusButton |= interactionHandler.isInputDevicePrimaryButtonPressed();
            isStylusDown = hasPressedStylusButton;
        }
        return isStylusDown;
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler interactionHandler) {
        boolean isStylusDown = false;

        // Fires only when the tracked stylus is the pointer that lifted last.
        if (stylusPointerId != -1 && stylusPointerId == interactionHandler.getLastPointerUpId()) {
            PointF pos = interactionHandler.getLastPointerUpLocation();
            currentX = (int) pos.x;
            currentY = (int) pos.y;
            if (hasPressedStylusButton) {
                isStylusDown = handleGesture();
            }
        }
        return isStylusDown;
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler interactionHandler) {
        stylusPointerId = -1;
        hasPressedStylusButton = false;
        interactionStartTime = interactionHandler.getLastEvent().getEventTime();
        int currentPointerIndex = interactionHandler.getLastPointerDownId();
        int inputDevicePointerId = interactionHandler.getInputDevicePointerId();

        if (inputDevicePointerId == currentPointerIndex) {
            stylusPointerId = currentPointerIndex;
            PointF pos = interactionHandler.getLastPointerDownLocation();
            currentX = (int) pos.x;
            currentY = (int) pos.y;
            hasPressedStylusButton = interactionHandler.isInputDevicePrimaryButtonPressed();
        }
        return hasPressedStylusButton;
    }
}
