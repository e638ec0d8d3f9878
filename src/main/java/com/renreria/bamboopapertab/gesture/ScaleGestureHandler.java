/*
 * Recognises a two-finger pinch or spread and reports it to a ScaleGestureListener.
 * onTouchInteractionStart records the first pointer and the start time. Each onTouchInteraction
 * call then waits for a second pointer and measures how far the pair has moved apart or together,
 * and it starts a scale gesture once the motion clears a density-scaled threshold. While the
 * gesture runs, each move refreshes the span, focus and bounding-rectangle fields that the public
 * getters expose, and onScale is called. When a finger lifts, endGesture decides between a quick
 * pinch or spread and a plain scale end. onTouchInteractionEnd then clears the per-interaction
 * flags.
 */
package com.renreria.bamboopapertab.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;

public class ScaleGestureHandler extends GestureHandler<GestureListeners.ScaleGestureListener> {
    private static final String TAG = "ScaleGestureHandler";
    private static final boolean DEBUG = false;

    /**
     * Compared against the gap between the last event time and interactionStartTime; past it, with
     * no gesture captured yet, the handler leaves the interaction.
     */
    private static final int SECOND_POINTER_DETECTION_TIMEOUT = 3000000;
    private static final int BORDER_SLOP = 30;
    private static final int PINCH_OR_SPREAD_THRESHOLD = 15;
    private static final int PINCH_OR_SPREAD_GESTURE_THRESHOLD = 50;
    /**
     * A gesture ending within this many event-time units of mScaleStartTime is judged as a
     * one-shot pinch or spread instead of a continuous scale.
     */
    private static final int PINCH_OR_SPREAD_GESTURE_TIMEOUT = 80;

    /**
     * Screen area minus a scaled margin on each side; a pointer outside it is treated as near the
     * edge and does not count toward detection.
     */
    private Rect borderSlopRect = new Rect();
    /**
     * Holds endGesture's result so onTouchInteractionEnd can skip onScaleInteractionEnd after a
     * pinch or spread was already dispatched.
     */
    private boolean mHasPinchedOrSpread = false;

    private int pinchOrSpreadDetectionThreshold;
    private int pinchOrSpreadGestureThreshold;

    private Rect mScaleRect = new Rect();

    private float mFocusX;
    private float mFocusY;
    private float mCurrLen;
    private float mPrevLen;
    /**
     * Span when detection began; zero means not yet captured. Detection and the pinch/spread
     * decision both measure change from this value.
     */
    private float mStartLen;

    private float mCurrFingerDiffX;
    private float mCurrFingerDiffY;
    private float mPrevFingerDiffX;
    private float mPrevFingerDiffY;

    private PointF mCurrPt0;
    private PointF mCurrPt1;
    private PointF mPrevPt0;
    private PointF mPrevPt1;

    private float mPointer0DeltaX;
    private float mPointer0DeltaY;

    private float mPointer1DeltaX;
    private float mPointer1DeltaY;

    private float mPointer0StartX;
    private float mPointer0StartY;
    private float mPointer1StartX;
    private float mPointer1StartY;

    /**
     * Pointer ids of the two fingers, or -1 when not yet assigned or after both lift.
     */
    private int mActivePointer0;
    private int mActivePointer1;

    private boolean mHasCapturedGesture;
    private boolean mGestureInProgress;
    private long mScaleStartTime;
    private long interactionStartTime;

    /**
     * Thresholds scale with 1.5 times the display density and round to the nearest pixel. For
     * example, at density 2 the scale is 3, so detection needs 45 px, a quick pinch or spread
     * needs 150 px, and the border margin is 90 px on each side of the screen.
     */
    public ScaleGestureHandler(GestureListeners.ScaleGestureListener listener, Context context, int fastBackgroundHandlingFlag) {
        super(listener, false, fastBackgroundHandlingFlag);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float scale = dm.density * 1.5f;
        pinchOrSpreadDetectionThreshold = (int) (PINCH_OR_SPREAD_THRESHOLD * scale + 0.5f);
        pinchOrSpreadGestureThreshold = (int) (PINCH_OR_SPREAD_GESTURE_THRESHOLD * scale + 0.5f);
        int borderSlop = (int) (BORDER_SLOP * scale + 0.5f);
        borderSlopRect.set(borderSlop, borderSlop, dm.widthPixels - borderSlop, dm.heightPixels - borderSlop);
    }

    /**
     * Re-bases both fingers' start points on their current positions, so motion is measured from
     * here; it needs both active pointer ids to be set.
     */
    private void adjustStartPositions(TouchInteractionHandler
                                              interactionHandler) {
        int index = interactionHandler.findPointerIndex(mActivePointer0);
        PointF loc = interactionHandler.getCurrentPointerLocation(index);
        mPointer0StartX = loc.x;
        mPointer0StartY = loc.y;

        index = interactionHandler.findPointerIndex(mActivePointer1);
        loc = interactionHandler.getCurrentPointerLocation(index);
        mPointer1StartX = loc.x;
        mPointer1StartY = loc.y;
    }

    /**
     * For a gesture shorter than the timeout, the span change from mStartLen picks onSpread
     * (growing) or onPinch (shrinking). For example, a start of 200 and a current span of 400 give
     * a change of 200, which beats a threshold of 150 and calls onSpread. A longer gesture calls
     * onScaleEnd instead. Either way the metrics are cleared and the gesture ends; the return
     * value is true only when the listener accepted a pinch or spread.
     */
    private boolean endGesture(int gestureDuration) {
        boolean scaleGestureDispatched;

        if (gestureDuration < PINCH_OR_SPREAD_GESTURE_TIMEOUT) {
            // If scale gesture finished withing the pinch/spread timeout
            // then detect if the gesture is pinch, spread or none
            float diff = (mCurrLen - mStartLen);

            // Compare the absolute span change with the threshold
            if (Math.signum(diff) * diff > pinchOrSpreadGestureThreshold) {
                scaleGestureDispatched = (diff > 0) ? listener.onSpread(this) : listener.onPinch(this);
            } else {
                scaleGestureDispatched = false;
            }
            if (scaleGestureDispatched) {
                // If so, dispatch the event
                dispatchGestureEvent(GestureType.INSTANT, 4, interactionStartTime);
            }
        } else {
            // Make sure onScale end is called
            listener.onScaleEnd(this);
            scaleGestureDispatched = false;
        }
        reset();
        mGestureInProgress = false;
        return scaleGestureDispatched;
    }

    /**
     * Returns the first active id other than the one given, or -1 when no other pointer is down.
     */
    private int findNewActivePointerId(TouchInteractionHandler interactionHandler, int oldPointerId) {
        for (int id : interactionHandler.getActivePointerIds())
            if (id != oldPointerId) return id;
        return -1;
    }

    /**
     * Detects opposing finger motion since the start positions, combined with a span change larger
     * than the detection threshold. The span values must already be refreshed by updateMetrics.
     */
    private boolean hasPerformedPinchOrSpread(TouchInteractionHandler
                                                      th) {
        // Get the current positions of the active pointers
        int index = th.findPointerIndex(mActivePointer0);
        int index2 = th.findPointerIndex(mActivePointer1);

        mCurrPt0 = th.getCurrentPointerLocation(index);
        mCurrPt1 = th.getCurrentPointerLocation(index2);
        boolean retVal = false;

        // A finger in the border margin moves the start points to the current positions, so motion
        // near the edge never adds up toward detection.
        if (!isNotInBorderSlop(mCurrPt0) || !isNotInBorderSlop(mCurrPt1)) {
            adjustStartPositions(th);
            return false;
        }

        // Calculate the distances to determine of the motion was
        // rather linear than pinch/spread
        float deltaX0 = mCurrPt0.x - mPointer0StartX;
        float deltaY0 = mCurrPt0.y - mPointer0StartY;

        float deltaX1 = mCurrPt1.x - mPointer1StartX;
        float deltaY1 = mCurrPt1.y - mPointer1StartY;

        // check if motion vectors are in opposite directions along
        // either axis and the distance has changed by more than the
        // detection threshold, then flag a pinch or spread gesture
        float deltaProd = deltaX0 * deltaX1;
        if (deltaProd < 0) {
            float deltaCurr = Math.abs(mStartLen - mCurrLen);
            if (deltaCurr > pinchOrSpreadDetectionThreshold) {
                retVal = true;
            }
        }

        deltaProd = deltaY0 * deltaY1;
        if (deltaProd < 0) {
            float deltaCurr = Math.abs(mStartLen - mCurrLen);
            if (deltaCurr > pinchOrSpreadDetectionThreshold) {
                if (!retVal) {
                    retVal = true;
                }
            }
        }
        // Here deltaProd holds the y product; when neither axis product is non-zero, the span
        // change alone decides.
        if (deltaProd == 0 && deltaX0 * deltaX1 == 0) {
            float deltaCurr = Math.abs(mCurrLen - mStartLen);
            if (deltaCurr > pinchOrSpreadDetectionThreshold) {
                retVal = true;
            }
        }
        return retVal;
    }

    private boolean isNotInBorderSlop(PointF pt) {
        return borderSlopRect.contains((int)pt.x, (int) pt.y);
    }

    private void reset() {
        mFocusX = 0;
        mFocusY = 0;
        mPrevFingerDiffX = 0;
        mPrevFingerDiffY = 0;
        mCurrFingerDiffX = 0;
        mCurrFingerDiffY = 0;
        mCurrLen = 0;
        mPrevLen = 0;
        mStartLen = 0;
        mScaleRect.set(0, 0, 0, 0);
    }

    /**
     * Reads focus, spans and both positions for the two tracked pointers from the interaction
     * handler, and derives per-pointer movement since the previous event and the integer bounding
     * box of the two fingers.
     */
    private void updateMetrics(TouchInteractionHandler th) {
        int index = th.findPointerIndex(mActivePointer0);
        int index2 = th.findPointerIndex(mActivePointer1);
        mFocusX = th.getFocusX(index, index2);
        mFocusY = th.getFocusY(index, index2);
        mPrevFingerDiffX = th.getPreviousPointerSpanX(index, index2);
        mPrevFingerDiffY = th.getPreviousPointerSpanY(index, index2);
        mCurrFingerDiffX = th.getCurrentPointerSpanX(index, index2);
        mCurrFingerDiffY = th.getCurrentPointerSpanY(index, index2);
        mCurrLen = th.getCurrentPointerSpan(index, index2);
        mPrevLen = th.getPreviousPointerSpan(index, index2);

        mCurrPt0 = th.getCurrentPointerLocation(index);
        mCurrPt1 = th.getCurrentPointerLocation(index2);

        mPrevPt0 = th.getPreviousPointerLocation(index);
        mPrevPt1 = th.getPreviousPointerLocation(index2);

        mPointer0DeltaX = mCurrPt0.x - mPrevPt0.x;
        mPointer0DeltaY = mCurrPt0.y - mPrevPt0.y;

        mPointer1DeltaX = mCurrPt1.x - mPrevPt1.x;
        mPointer1DeltaY = mCurrPt1.y - mPrevPt1.y;

        int minX, minY;
        int maxX, maxY;

        if (mCurrPt0.x < mCurrPt1.x) {
            minX = (int) mCurrPt0.x;
            maxX = (int) mCurrPt1.x;
        } else {
            minX = (int) mCurrPt1.x;
            maxX = (int) mCurrPt0.x;
        }
        if (mCurrPt0.y < mCurrPt1.y) {
            minY = (int) mCurrPt0.y;
            maxY = (int) mCurrPt1.y;
        } else {
            minY = (int) mCurrPt1.y;
            maxY = (int) mCurrPt0.y;
        }
        mScaleRect.set(minX, minY, maxX, maxY);
    }

    /**
     * Runs after one finger lifts: the final span is measured from the remaining finger to the
     * last pointer-up location, and the old span becomes the previous span.
     */
    private void updatePointerSpan(TouchInteractionHandler
                                           interactionHandler) {
        int index;
        if (interactionHandler.pointerIsActive(mActivePointer0)) {
            index = interactionHandler.findPointerIndex(mActivePointer0);
        } else {
            index = interactionHandler.findPointerIndex(mActivePointer1);
        }
        mCurrPt0 = interactionHandler.getCurrentPointerLocation(index);
        mCurrPt1 = interactionHandler.getLastPointerUpLocation();
        float deltaX = mCurrPt0.x - mCurrPt1.x;
        float deltaY = mCurrPt0.y - mCurrPt1.y;
        mPrevLen = mCurrLen;
        mCurrLen = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    @Override
    public void cancelInteractionHandling() {
        if (mGestureInProgress) {
            listener.onScaleInteractionEnd(this);
            reset();
            mGestureInProgress = false;
        }
        setInInteraction(false);
    }

    /**
     * Copies the latest finger positions into the caller's points; returns false if either
     * argument is null or no positions have been read yet.
     */
    public boolean getCurrPointers(PointF pt0, PointF pt1) {
        if (pt0 != null && pt1 != null && mCurrPt0 != null && mCurrPt1 != null) {
            pt0.set(mCurrPt0.x, mCurrPt0.y);
            pt1.set(mCurrPt1.x, mCurrPt1.y);
            return true;
        } else {
            return false;
        }
    }

    public float getCurrentSpan() {
        return mCurrLen;
    }

    public float getCurrentSpanX() {
        return mCurrFingerDiffX;
    }

    public float getCurrentSpanY() {
        return mCurrFingerDiffY;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public float getPreviousSpan() {
        return mPrevLen;
    }

    public float getPreviousSpanX() {
        return mPrevFingerDiffX;
    }

    public float getPreviousSpanY() {
        return mPrevFingerDiffY;
    }

    public void getScaleRect(Rect rect) {
        rect.set(mScaleRect);
    }

    public float getStartSpan() {
        return mStartLen;
    }

    public boolean isPinch() {
        return (mCurrLen < mStartLen);
    }

    /**
     * Equal start and current spans count as a spread, because this is simply the negation of
     * isPinch.
     */
    public boolean isSpread() {
        return !isPinch();
    }

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler interactionHandler) {
        boolean hasConsumedEvent = false;
        int pointerCount = interactionHandler.getPointerCount();
        boolean pointer1IsActive = interactionHandler.pointerIsActive(mActivePointer0);
        boolean pointer2IsActive = interactionHandler.pointerIsActive(mActivePointer1);

        if (!mGestureInProgress) {
            // Gives up when no gesture was captured and the timeout since the interaction start
            // has passed.
            if (!mHasCapturedGesture && (interactionHandler.getLastEvent().getEventTime() - interactionStartTime) > SECOND_POINTER_DETECTION_TIMEOUT) {
                setInInteraction(false);
                return hasConsumedEvent;
            }
            // If we have two pointers
            if (pointerCount > 1) {
                // Check if second pointer is missing
                if (mActivePointer1 == -1 && pointer1IsActive) {
                    mActivePointer1 = findNewActivePointerId(interactionHandler, mActivePointer0);
                    adjustStartPositions(interactionHandler);
                }

                // If two pointers are active
                if (pointer1IsActive && pointer2IsActive) {
                    updateMetrics(interactionHandler);
                    // The first span seen becomes the start span; reset zeroes it at each
                    // interaction start and gesture end.
                    if (mStartLen == 0.0f) {
                        mStartLen = mPrevLen;
                    }

                    if (hasPerformedPinchOrSpread(interactionHandler)) {
                        // If its the first scale gesture
                        if (!mHasCapturedGesture) {
                            dispatchGestureEvent(GestureType.CONTINUOUS, 1, interactionStartTime);
                        }
                        // The listener can refuse the scale; in that case detection runs again on
                        // later events.
                        mGestureInProgress = listener.onScaleStart(this);

                        if (mGestureInProgress) {
                            if (!mHasCapturedGesture) {
                                dispatchGestureEvent(GestureType.CONTINUOUS, 3, interactionStartTime);
                            }
                            // Cache the time of the scale start
                            mScaleStartTime = interactionHandler.getLastEvent().getEventTime();
                            hasConsumedEvent = true;
                            mHasCapturedGesture = true;
                        } else {
                            dispatchGestureEvent(GestureType.CONTINUOUS, 2, interactionStartTime);
                        }
                    }
                }
            }
            // If neither pointers are active
            if (!pointer1IsActive && !pointer2IsActive) {
                listener.onScaleInteractionEnd(this);
                mActivePointer1 = mActivePointer0 = -1;
            }
        } else {
            if (pointer1IsActive && pointer2IsActive) {
                updateMetrics(interactionHandler);
                listener.onScale(this);
            } else {
                // One finger is gone, so the gesture ends on this event rather than waiting for
                // onTouchInteractionEnd.
                updatePointerSpan(interactionHandler);
                mHasPinchedOrSpread = endGesture((int) (interactionHandler.getLastEvent().getEventTime() - mScaleStartTime));
            }
            hasConsumedEvent = true;
        }
        return hasConsumedEvent;
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler interactionHandler) {
        boolean hasNewEventBeenConsumed = false;
        if (mGestureInProgress) {
            // A gesture still running when the interaction ends is closed here with the same
            // duration rule.
            mHasPinchedOrSpread = hasNewEventBeenConsumed = endGesture((int) (interactionHandler.getLastEvent().getEventTime() - mScaleStartTime));
            if (!mHasPinchedOrSpread) {
                // No pinch or spread was detected
                dispatchGestureEvent(GestureType.INSTANT, 2, interactionStartTime);
            }
        }

        // Skipped when a pinch or spread was dispatched, whether in this call or earlier in
        // onTouchInteraction.
        if (!mHasPinchedOrSpread) {
            if (mHasCapturedGesture) {
                hasNewEventBeenConsumed = listener.onScaleInteractionEnd(this);
            }
        }
        mHasCapturedGesture = mGestureInProgress = mHasPinchedOrSpread = false;
        return hasNewEventBeenConsumed;
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler interactionHandler) {
        // Both ids start cleared; only the first active pointer is taken now, and the second is
        // picked up later in onTouchInteraction.
        mActivePointer1 = mActivePointer0 = -1;

        reset();
        mActivePointer0 = interactionHandler.getActivePointerIds()[0];

        // Index 0 is used for the start point, on the assumption that it belongs to the first
        // active pointer id.
        PointF pos = interactionHandler.getCurrentPointerLocation(0);
        mPointer0StartX = pos.x;
        mPointer0StartY = pos.y;
        mScaleStartTime = interactionHandler.getLastEvent().getEventTime();
        interactionStartTime = interactionHandler.getLastEvent().getEventTime();
        return true;
    }

    @Override
    public void onGestureEvent(GestureType gestureType, int gesture, long eventTime, boolean isOneShot) {
    }
}
