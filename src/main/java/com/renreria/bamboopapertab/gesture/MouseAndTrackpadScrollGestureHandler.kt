package com.renreria.bamboopapertab.gesture

import android.view.MotionEvent
import app.touch.MotionEventHelper

/**
 * Implementation of [GestureHandler] for handling mouse and trackpad scroll gestures.
 *
 * @param listener The listener that handles the scrolling gestures.
 * @param eventHandlingDefault An optional flag specifying if this handler should accept the event by default or not.
 * @param handlerPriority An optional priority for defining the order of this handler against others.
 * @see [GestureListeners.MouseAndTrackpadScrollGestureListener].
 */
class MouseAndTrackpadScrollGestureHandler @JvmOverloads constructor(
    listener: GestureListeners.MouseAndTrackpadScrollGestureListener,
    eventHandlingDefault: Boolean = false,
    handlerPriority: Int = GestureHandler.PRIORITY_DEFAULT
) : GestureHandler<GestureListeners.MouseAndTrackpadScrollGestureListener>(
    listener,
    eventHandlingDefault,
    handlerPriority
) {

    /**
     * Returns the y coordinate of the current state of this gesture.
     *
     * @return The y value of the current state of this gesture.
     */
    var currentY: Float = 0f
        private set

    /**
     * Returns the x coordinate of the current (last updated) state of this gesture.
     *
     * @return The x value of the current state of this gesture.
     */
    var currentX: Float = 0f
        private set

    /**
     * Returns the y coordinate of the previous state of this gesture.
     *
     * @return The y value of the previous state of this gesture.
     */
    var previousY: Float = 0f
        private set

    /**
     * Returns the x coordinate of the previous state of this gesture.
     *
     * @return The x value of the previous state of this gesture.
     */
    var previousX: Float = 0f
        private set

    /**
     * Returns the y coordinate when the gesture interaction started.
     *
     * @return The y value of the current start state of this gesture.
     */
    var startY: Float = 0f
        private set

    /**
     * Returns the x coordinate when the gesture interaction started.
     *
     * @return The x value of the current start state of this gesture.
     */
    var startX: Float = 0f
        private set

    /**
     * Moves current into previous before reading the latest event. This keeps previous and current
     * as the last two sampled points, so a step's scroll delta is current minus previous.
     */
    private fun updateState(touchHandler: TouchInteractionHandler) = touchHandler.lastEvent.let {
        previousX = currentX
        previousY = currentY
        currentX = it.x
        currentY = it.y
    }

    /**
     * No new event is read here. Copying current into previous makes a listener see zero movement
     * in onScrollEnd.
     */
    override fun cancelInteractionHandling() {
        if (!isInInteraction) return
        previousX = currentX
        previousY = currentY
        listener.onScrollEnd(this)
        isInInteraction = false
    }

    override fun onTouchInteraction(touchHandler: TouchInteractionHandler): Boolean {
        // Move events reach the listener only after a start was accepted.
        if (!isInInteraction) return false

        updateState(touchHandler)
        return listener.onScroll(this)
    }

    override fun onTouchInteractionEnd(touchHandler: TouchInteractionHandler): Boolean {
        // End events reach the listener only after a start was accepted.
        if (!isInInteraction) return false

        updateState(touchHandler)
        val result = listener.onScrollEnd(this)
        isInInteraction = false
        return result
    }

    override fun onTouchInteractionStart(touchHandler: TouchInteractionHandler): Boolean {
        var result = false
        val event = touchHandler.lastEvent
        val time = event.eventTime
        // Start only for mouse or touchpad events without a pressed mouse button.
        if (MotionEventHelper.isMouseOrTouchpadSource(event) && !event.isButtonPressed(MotionEvent.BUTTON_PRIMARY) &&
            !event.isButtonPressed(MotionEvent.BUTTON_SECONDARY) &&
            !event.isButtonPressed(MotionEvent.BUTTON_TERTIARY)
        ) {
            val type = GestureType.CONTINUOUS
            // The gesture event is dispatched before the listener is asked. It is dispatched again
            // with 3 if the listener accepted the start, or 2 if it refused.
            dispatchGestureEvent(type, 1, time)
            //Start gesture.
            startX = event.x
            startY = event.y
            currentX = startX
            currentY = startY
            // The start point also becomes the first current point.
            updateState(touchHandler)
            result = listener.onScrollStart(this)
            dispatchGestureEvent(
                type,
                if (result) 3 else 2,
                time
            )
        }
        // If the event failed the source and button check or the listener refused it, the handler
        // stays idle, and later move and end events are ignored.
        isInInteraction = result
        return result
    }
}
