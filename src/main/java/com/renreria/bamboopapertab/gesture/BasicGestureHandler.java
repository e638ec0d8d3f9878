/*
 * Turns one pointer's touch stream into taps, double taps, long presses and drags, calling a
 * BasicGestureListener and reporting each recognised gesture through dispatchGestureEvent.
 * onTouchInteractionStart records the down and sizes the slop limits for stylus or finger. It also
 * posts delayed TAP and LONG_PRESS messages to a Handler on the creating thread's looper.
 * onTouchInteraction compares later moves with the squared slops to start or continue a drag, or
 * to end a long press, and onTouchInteractionEnd chooses between drag end, fling, long-press end
 * and tap. Coordinates and flags are shared fields reset on each down, so calls must come in
 * start, move, end order.
 */
package com.renreria.bamboopapertab.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class BasicGestureHandler extends GestureHandler<GestureListeners.BasicGestureListener>{

    private static final String TAG = "BasicGestureHandler";
    private static final boolean DEBUG = false;


    /**
     * Values returned by getDirectionY.
     */
    public static final int DIRECTION_FORWARD = 1;
    public static final int DIRECTION_BACKFORWARD = -1;
    /**
     * Message codes for the delayed messages posted to the handler below.
     */
    private static final int LONG_PRESS = 1;
    private static final int TAP = 2;
    /**
     * Receives the delayed messages posted in onTouchInteractionStart: LONG_PRESS arrives after
     * the long-press timeout unless a move, lift or cancel removed it, and TAP arrives after the
     * double-tap timeout unless a second down removed it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LONG_PRESS:
                    dispatchLongPress();
                    break;
                case TAP:

                    // A single tap is confirmed only when the timer expires with the pointer up
                    // and no drag, so a held finger or a drag suppresses it.
                    if (config.trackDoubleTap && !dragging && !pointerIsDown) {
                        boolean eaten = null != listener && listener.onSingleTapConfirmed(BasicGestureHandler.this);
                        dispatchGestureEvent(GestureType.INSTANT, (eaten ? 4 : 2), currentInteractionStartTime);
                    }

                    break;
            }
        }
    };

    /**
     * Id of the first active pointer at down; later location and velocity lookups use it.
     */
    private int activePointerId;

    // used to detect dragging
    private int touchSlopSquare;
    /**
     * Squared pixel radius around the previous down that a second down must fall inside to count
     * as a double tap.
     */
    private int doubleTapTouchSlopArea;
    /**
     * Squared slop used while a long press is held; moving beyond it ends the long press.
     */
    private int activeTouchSlopSquare;

    // locations
    private int currentRawX;
    private int currentRawY;
    /**
     * Raw screen coordinates at down; onTouchInteraction measures drag distance from these, not
     * from startX/startY.
     */
    private int startRawX;
    private int startRawY;
    /**
     * View-relative down position, used by hasMoved at lift, by the double-tap distance test and
     * by getDirectionY.
     */
    private int startX;
    private int startY;
    private int currX;
    private int currY;
    private int prevX;
    private int prevY;
    private float currentVelocityX;
    private float currentVelocityY;

    // timestamps
    private long currentInteractionStartTime;
    /**
     * Down time of the first tap of a possible double tap; the double-tap event is reported with
     * this start time rather than the second down's.
     */
    private long doubleTapInteractionStartTime;
    /**
     * Event time of the last lift, compared with the next down in isConsideredDoubleTap.
     */
    private long interactionEndTime;
    /**
     * Moment the long press fired, the base for longPressDuration.
     */
    private long longPressDetectionTime;

    // interaction flags
    private boolean pointerIsDown;
    /**
     * Latches true once the pointer passes the slop, after which hasMoved returns true without
     * measuring.
     */
    private boolean hasLeftTouchSlopArea;
    private boolean hasLeftDoubleTapSlopArea;
    private boolean inLongPress;
    /**
     * Set when a second down comes soon and close enough; the following stationary lift then calls
     * onDoubleTap.
     */
    private boolean possibleDoubleTap;
    /**
     * True only after onDragStart accepted; later moves go to onDrag and the lift to onDragEnd.
     */
    private boolean dragging;

    /**
     * Milliseconds since the long press fired, refreshed on each move during a long press and
     * reset to zero at down.
     */
    private int longPressDuration;

    /**
     * Chooses the stylus slops in setupLimits and the device tool type in getToolType.
     */
    private boolean stylusInteraction;
    private int toolType;

    private Config config;
    /**
     * True only during the onDragEnd call made when lift velocity passes the fling threshold, so
     * listeners must read isFling inside that callback.
     */
    private boolean mIsFling = false;

    public BasicGestureHandler(GestureListeners.BasicGestureListener listener, Context context, int pointerId) {
        this(listener, context, pointerId, null);
    }

    public BasicGestureHandler(GestureListeners.BasicGestureListener listener, Context context, int pointerId, Config config) {
        super(listener, pointerId);
        // A null config builds a default Config from the context's ViewConfiguration and display
        // density.
        this.config = config == null ? new Config(context) : config;
    }

    /**
     * Resolves a lift, or a lost pointer, that did not count as movement, in priority order: drag
     * end, long-press end, double tap, then an immediate single tap when double taps are not
     * tracked. With double-tap tracking on and no second tap it returns false and leaves the
     * single tap to the TAP message.
     */
    private boolean dispatchGestureEventsIfNeeded(long eventTime) {
        pointerIsDown = false;

        if (hasLeftTouchSlopArea && dragging) {
            return listener.onDragEnd(this);
        }

        // Removing the pending long press here stops it firing after a quick lift.
        handler.removeMessages(LONG_PRESS);

        if (inLongPress) {
            // Clearing the flag before calling back keeps a later cancelInteractionHandling from
            // calling onLongPressEnd a second time.
            inLongPress = false;
            return listener.onLongPressEnd(this);
        }

        boolean eaten = false;

        if (possibleDoubleTap) {
            eaten = listener.onDoubleTap(this);
            dispatchGestureEvent(GestureType.INSTANT, (eaten ? 4 : 2), doubleTapInteractionStartTime);

        } else if(!config.trackDoubleTap) {
            eaten = listener.onSingleTapUp(this);
            dispatchGestureEvent(GestureType.INSTANT, (eaten ? 4 : 2), currentInteractionStartTime);
        }
        return eaten;
    }

    /**
     * Runs when LONG_PRESS fires. If the listener accepts, the pending tap is dropped, and
     * inLongPress is set only when drags after a long press are disallowed, so otherwise later
     * moves follow the drag path. If it declines and drags are disallowed, long-press mode is
     * still entered but reported with 2, which dispatchGestureEvent turns into a cancel; if it
     * declines and drags are allowed, nothing further happens.
     */
    private void dispatchLongPress() {
        longPressDetectionTime = System.currentTimeMillis();
        dispatchGestureEvent(GestureType.CONTINUOUS, 1, currentInteractionStartTime);

        if (listener.onLongPressStart(this)) {
            inLongPress = !config.allowDragAfterLongPress;
            handler.removeMessages(TAP);
            dispatchGestureEvent(GestureType.CONTINUOUS, 3, currentInteractionStartTime);
        } else if (!config.allowDragAfterLongPress){
            inLongPress = true;
            handler.removeMessages(TAP);
            dispatchGestureEvent(GestureType.CONTINUOUS, 2, currentInteractionStartTime);
        }
    }

    /**
     * Decides at lift whether the pointer left the slop, using the live location if the pointer is
     * still active and the last lift location otherwise, and stores it in currX/currY for
     * listeners. Distance is squared from the view-relative start and checked against the active
     * slop during a long press. Example: touchSlopSquare 100, a lift 6 px right and 8 px down
     * gives exactly 100 and is not a move, while 7 and 8 give 113 and are.
     */
    private boolean hasMoved(TouchInteractionHandler td) {
        if(hasLeftTouchSlopArea) {
            return true;
        }
        PointF upLoc;

        if (td.pointerIsActive(activePointerId)) {
            upLoc = td.getCurrentPointerLocation(td.findPointerIndex(activePointerId));
        } else {
            // pointer already lifted
            upLoc = td.getLastPointerUpLocation();
        }
        currX = (int) upLoc.x;
        currY = (int) upLoc.y;
        int deltaX = currX - startX;
        int deltaY = currY - startY;
        int moveDistance = deltaX * deltaX + deltaY * deltaY;
        boolean moved = inLongPress ? moveDistance > activeTouchSlopSquare : moveDistance > touchSlopSquare;
        if(moved) {
            hasLeftTouchSlopArea = true;
        }

        return moved;
    }

    /**
     * Accepts a second down only within doubleTapTimeout ms of the previous lift and strictly
     * inside the double-tap radius of the previous down; startX/startY still hold that earlier
     * down because onTouchInteractionStart overwrites them only after this test. Example: area
     * 10000, a down 60 px right and 80 px below gives exactly 10000 and is rejected.
     */
    private boolean isConsideredDoubleTap(int currentDownTime, int x, int y) {

        if (hasLeftDoubleTapSlopArea) {
            return false;
        }
        if (currentDownTime - (int) interactionEndTime > config.doubleTapTimeout) {
            return false;
        }
        int deltaX = startX - x;
        int deltaY = startY - y;

        return (deltaX * deltaX + deltaY * deltaY < doubleTapTouchSlopArea);
    }

    /**
     * Squares the slops once per down so move tests can compare squared distances without a square
     * root; stylus downs get stylus slops, while the double-tap slop is shared. Example: a stylus
     * slop of 12 px gives 144.
     */
    private void setupLimits() {
        final int scaledTouchSlop = stylusInteraction ? config.getScaledStylusTouchSlop() : config.getScaledTouchSlop();
        final int scaledActiveTouchSlop = stylusInteraction ? config.getScaledStylusActiveTouchSlop() : config.getScaledActiveTouchSlop();
        touchSlopSquare = scaledTouchSlop * scaledTouchSlop;
        activeTouchSlopSquare = scaledActiveTouchSlop * scaledActiveTouchSlop;
        int scaledDoubleTapTouchSlop = config.getScaledDoubleTapTouchSlop();
        doubleTapTouchSlopArea = scaledDoubleTapTouchSlop * scaledDoubleTapTouchSlop;
    }

    /**
     * Drops both pending timers so neither fires after the interaction ends, closes an active long
     * press with onLongPressEnd, and marks the handler as out of interaction.
     */
    @Override
    public void cancelInteractionHandling() {
        handler.removeMessages(LONG_PRESS);
        handler.removeMessages(TAP);
        if (inLongPress) {
            listener.onLongPressEnd(this);
        }
        setInInteraction(false);
    }

    @Override
    public void dispatchGestureEvent(GestureType type, int eatenByMe, long startTimeMs) {
        super.dispatchGestureEvent(type, eatenByMe, startTimeMs);
        // With double-tap tracking on, an instant gesture leaves the interaction open, since a
        // second tap may still follow.
        if (type == GestureType.INSTANT ) {
            if(!config.trackDoubleTap){
                setInInteraction(false);
            }
        } else if (type == GestureType.CONTINUOUS &&
                eatenByMe == 2) {
            // a continuous gesture that was not taken ends the interaction
            cancelInteractionHandling();
        }
    }

    /**
     * @return the Raw X coordinate of the current interaction
     */
    public int getCurrentRawX() {
        return currentRawX;
    }

    /**
     * @return the Raw Y coordinate of the current interaction
     */
    public int getCurrentRawY() {
        return currentRawY;
    }

    /**
     * @return Pointer velocity x
     */
    public float getCurrentVelocityX() {
        return currentVelocityX;
    }

    /**
     * @return Pointer velocity y
     */
    public float getCurrentVelocityY() {
        return currentVelocityY;
    }

    /**
     * @return the X coordinate of the current interaction
     */
    public int getCurrentX() {
        return currX;
    }

    /**
     * @return the Y coordinate of the current interaction
     */
    public int getCurrentY() {
        return currY;
    }

    /**
     * FORWARD when the pointer now sits above its start (start minus current is positive),
     * BACKFORWARD otherwise, including no vertical movement. Example: start 300, current 250 gives
     * 50, so FORWARD.
     */
    public int getDirectionY() {
        return getStartY() - getCurrentY() > 0? DIRECTION_FORWARD: DIRECTION_BACKFORWARD;
    }

    public int getLongPressDuration() {
        return longPressDuration;
    }

    /**
     * @return the previous x of the current interaction
     */
    public int getPreviousX() {
        return prevX;
    }

    /**
     * @return the previous y of the current interaction
     */
    public int getPreviousY() {
        return prevY;
    }

    /**
     * @return X coordinate of the start of the current interaction (down touch event)
     */
    public int getStartX() {
        return startX;
    }

    /**
     * @return Y coordinate of the start of the current interaction (down touch event)
     */
    public int getStartY() {
        return startY;
    }

    /**
     * The input device's tool type for stylus interactions, TOOL_TYPE_FINGER otherwise.
     */
    public int getToolType() {
        return toolType;
    }

    public boolean isFling(){
        return mIsFling;
    }

    public boolean isStylusInteraction() {
        return stylusInteraction;
    }

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler td) {
        int pointerIndex = td.findPointerIndex(activePointerId);
        final PointF pointerLocation = td.getCurrentPointerLocation(pointerIndex);
        final long eventTime = td.getLastEvent().getEventTime();

        // A null location means the active pointer is gone, so the interaction ends and is
        // resolved like a lift.
        if (null == pointerLocation) {
            setInInteraction(false);
            return dispatchGestureEventsIfNeeded(eventTime);
        } else if(td.getPointerCount() > 1 && !this.inLongPress && !dragging) {
            cancelInteractionHandling();
            return false;
        }

        currX = (int) pointerLocation.x;
        currY = (int) pointerLocation.y;
        final PointF prevPointerLocation = td.getPreviousPointerLocation(pointerIndex);
        prevX = (int) prevPointerLocation.x;
        prevY = (int) prevPointerLocation.y;
        final PointF currentRawLocation = td.getLastMotionEventRawLocation();
        currentRawX = (int) currentRawLocation.x;
        currentRawY = (int) currentRawLocation.y;
        currentVelocityX = td.getLastPointerVelocityX(activePointerId);
        currentVelocityY = td.getLastPointerVelocityY(activePointerId);
        // Distance is measured in raw screen coordinates from the raw down point, so a view that
        // moves under the pointer does not change it.
        int deltaX = currentRawX - startRawX;
        int deltaY = currentRawY - startRawY;

        int dist = deltaX * deltaX + deltaY * deltaY;
        // During a long press only movement beyond the active slop ends it; smaller movement goes
        // to onLongPressProgress.
        if (inLongPress && dist > activeTouchSlopSquare) {
            hasLeftTouchSlopArea = true;
            inLongPress = false;
            setInInteraction(false);
            return listener.onLongPressEnd(this);
        } else if (!inLongPress) {
            // Once dragging, each move goes to onDrag without rechecking slop; before that,
            // passing the touch slop removes both timers so the gesture can no longer become a tap
            // or long press.
            if (dragging || dist > touchSlopSquare) {
                hasLeftTouchSlopArea = true;
                handler.removeMessages(TAP);
                handler.removeMessages(LONG_PRESS);
                if (dragging) {
                    return listener.onDrag(this);
                } else {
                    dispatchGestureEvent(GestureType.CONTINUOUS, 1, currentInteractionStartTime);
                    // The drag starts only if the listener accepts; a refusal is reported with 2,
                    // which cancels the interaction through dispatchGestureEvent.
                    dragging = listener.onDragStart(this);
                    if(dragging) {
                        dispatchGestureEvent(GestureType.CONTINUOUS, 3, currentInteractionStartTime);
                    } else {
                        dispatchGestureEvent(GestureType.CONTINUOUS, 2, currentInteractionStartTime);
                    }
                    return dragging;
                }
            }
        } else {
            // in Long press interaction
            longPressDuration = (int) (eventTime - longPressDetectionTime);

            return listener.onLongPressProgress(this);
        }
        // Moves inside the slop with no drag or long press report nothing.
        return false;
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler td) {
        handler.removeMessages(LONG_PRESS);
        pointerIsDown = false;
        interactionEndTime = td.getLastEvent().getEventTime();
        final PointF currentRawLocation = td.getLastMotionEventRawLocation();
        currentRawX = (int) currentRawLocation.x;
        currentRawY = (int) currentRawLocation.y;

        if (!hasMoved(td)) {

            return dispatchGestureEventsIfNeeded(td.getLastEvent().getEventTime());
        } else {
            handler.removeMessages(TAP);
            currentVelocityX = td.getLastPointerVelocityX(activePointerId);
            currentVelocityY = td.getLastPointerVelocityY(activePointerId);
            boolean eaten = false;
            // Either axis alone can make a fling. Example: minFlingVelocity 50 and velocity (-60,
            // 10) gives 60 > 50, so isFling is true during onDragEnd.
            if (Math.abs(currentVelocityX) > config.minFlingVelocity ||
                    Math.abs(currentVelocityY) > config.minFlingVelocity) {
                mIsFling = true;
                if (dragging) {
                    eaten = listener.onDragEnd(this);
                }
                mIsFling = false;

            } else if (dragging) {
                eaten = listener.onDragEnd(this);
            }

            return eaten;
        }
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler td) {
        activePointerId = td.getActivePointerIds()[0];
        stylusInteraction = td.getInputDevicePointerId() == activePointerId;
        toolType = stylusInteraction? td.getInputDeviceToolType() : MotionEvent.TOOL_TYPE_FINGER;

        setupLimits();

        possibleDoubleTap = false;
        pointerIsDown = true;

        final PointF pointerLocation = td.getCurrentPointerLocation(0);
        long currentDownTime = td.getLastEvent().getEventTime();
        int x = (int) pointerLocation.x;
        int y = (int) pointerLocation.y;

        if (config.trackDoubleTap) {
            // A pending TAP means the previous tap is still awaiting confirmation.
            boolean hasDoubleTapCallbacks = handler.hasMessages(TAP);

            if (hasDoubleTapCallbacks) {
                handler.removeMessages(TAP);
            }

            if (hasDoubleTapCallbacks && isConsideredDoubleTap((int) currentDownTime, x, y)) {
                possibleDoubleTap = true;
            } else {
                handler.sendEmptyMessageDelayed(TAP, config.doubleTapTimeout);
                // Only a first tap updates this time, so a double tap keeps the first down's
                // start.
                doubleTapInteractionStartTime = currentDownTime;
            }
        }
        // Set only after the double-tap test, which still needs the previous down's position.
        currX = startX = prevX = x;
        currY = startY = prevY = y;
        final PointF currentRawLocation = td.getLastMotionEventRawLocation();
        currentRawX = startRawX = (int) currentRawLocation.x;
        currentRawY = startRawY = (int) currentRawLocation.y;
        currentVelocityX = 0;
        currentVelocityY = 0;
        currentInteractionStartTime = currentDownTime;
        hasLeftTouchSlopArea = false;
        hasLeftDoubleTapSlopArea = false;
        inLongPress = false;
        dragging = false;
        longPressDuration = 0;

        if (config.trackPress) {
            handler.sendEmptyMessageDelayed(LONG_PRESS, config.longPressTimeout);
        }
        return true;
    }

    /**
     * Thresholds for a handler: timeouts in ms and fling velocity in px/s as given, slops in
     * pixels. Setters taking dp convert with the density read at construction, rounding to the
     * nearest pixel.
     */
    public static class Config {


        private static final int TOUCH_SLOP = 10;
        private static final int STYLUS_TOUCH_SLOP = 6;
        private static final int ACTIVE_TOUCH_SLOP = 50;
        private static final int STYLUS_ACTIVE_TOUCH_SLOP = 10;
        private static final int DOUBLE_TAP_TOUCH_SLOP = 100;
        private static final int DOUBLE_TAP_TIMEOUT = 200;
        private static final int PRESS_TIMEOUT = 280;
        private static final int MIN_FLING_VELOCITY = 50;

        private int doubleTapTimeout, touchSlop, activeTouchSlop, doubleTapTouchSlop, longPressTimeout, minFlingVelocity, stylusTouchSlop, stylusActiveTouchSlop;
        private float deviceDensity;
        /**
         * By default double taps and long presses are tracked and dragging after a long press is
         * off.
         */
        private boolean trackDoubleTap = true, trackPress = true, allowDragAfterLongPress = false;

        public Config(Context context) {
            ViewConfiguration vc = ViewConfiguration.get(context);

            deviceDensity = context.getResources().getDisplayMetrics().density;

            // Timeouts come from ViewConfiguration's static getters; the finger touch slop,
            // double-tap slop and fling velocity are its context-scaled pixel values.
            doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
            longPressTimeout = ViewConfiguration.getLongPressTimeout();
            minFlingVelocity = vc.getScaledMinimumFlingVelocity();
            touchSlop = vc.getScaledTouchSlop();
            // The active and stylus slops have no system value, so dp constants are scaled by
            // density and rounded. Example: 50 dp at density 1.33 gives (int)(66.5 + 0.5) = 67 px.
            activeTouchSlop = (int) (ACTIVE_TOUCH_SLOP * deviceDensity + 0.5f);
            doubleTapTouchSlop = vc.getScaledDoubleTapSlop();

            //stylus specific values
            stylusTouchSlop = (int) (STYLUS_TOUCH_SLOP * deviceDensity + 0.5f);
            stylusActiveTouchSlop = (int) (STYLUS_ACTIVE_TOUCH_SLOP * deviceDensity + 0.5f);
        }

        public int getDoubleTapTimeout() {
            return doubleTapTimeout;
        }

        public int getLongPressTimeout() {
            return longPressTimeout;
        }

        public int getMinFlingVelocity() {
            return minFlingVelocity;
        }

        public int getScaledActiveTouchSlop() {
            return activeTouchSlop;
        }

        public int getScaledDoubleTapTouchSlop() {
            return doubleTapTouchSlop;
        }

        public int getScaledStylusActiveTouchSlop() {
            return stylusActiveTouchSlop;
        }

        public int getScaledStylusTouchSlop() {
            return stylusTouchSlop;
        }

        public int getScaledTouchSlop() {
            return touchSlop;
        }

        public boolean isDragAllowedAfterLongPress() {
            return allowDragAfterLongPress;
        }

        public boolean isTrackingDoubleTap() {
            return trackDoubleTap;
        }

        public boolean isTrackingPress() {
            return trackPress;
        }

        public void setActiveTouchSlop(int touchSlop_dp) {
            activeTouchSlop = (int) (touchSlop_dp * deviceDensity + 0.5f);
        }

        public void setDoubleTapTimeout(int doubleTapTimeout_ms) {
            doubleTapTimeout = doubleTapTimeout_ms;
        }

        public void setDoubleTapTouchSlop(int touchSlop_dp) {
            doubleTapTouchSlop = (int) (touchSlop_dp * deviceDensity + 0.5f);
        }

        public void setDragAllowedAfterLongPress(boolean dragAllowedAfterLongPress) {
            allowDragAfterLongPress = dragAllowedAfterLongPress;
        }

        public void setLongPressTimeout(int longPressTimeout_ms) {
            longPressTimeout = longPressTimeout_ms;
        }

        public void setMinFlingVelocity(int minFlingVelocity_px_s) {
            minFlingVelocity = minFlingVelocity_px_s;
        }

        public void setStylusActiveTouchSlop(int touchSlop_dp) {
            stylusActiveTouchSlop = (int) (touchSlop_dp * deviceDensity + 0.5f);
        }

        public void setStylusTouchSlop(int touchSlop_dp) {
            stylusTouchSlop = (int) (touchSlop_dp * deviceDensity + 0.5f);
        }

        public void setTouchSlop(int touchSlop_dp) {
            touchSlop = (int) (touchSlop_dp * deviceDensity + 0.5f);
        }

        public void setTrackDoubleTap(boolean trackDoubleTap) {
            this.trackDoubleTap = trackDoubleTap;
        }

        public void setTrackPress(boolean track) {
            trackPress = track;
        }


    }
}
