/*
 * Recognizes a two-finger pan and reports it to a PanGestureListener through start, move and end
 * callbacks. onTouchInteractionStart resets state and records the first pointer and start time.
 * Each later onTouchInteraction call first picks two tracked pointers, refreshes spans, focus and
 * per-pointer deltas through updateMetrics, and asks hasPerformedPan whether both fingers move
 * together. Once the listener accepts onPanStart, later calls update metrics and call onPan until
 * both tracked pointers are gone. An interaction end or a cancel calls onPanEnd and resets. When
 * only one tracked finger remains, focus offsets keep the reported focus from jumping.
 */
package com.renreria.bamboopapertab.gesture;

import android.content.Context;
import android.graphics.PointF;

public class PanGestureHandler extends GestureHandler<GestureListeners.PanGestureListener> {

    private static final boolean DEBUG = false;
    private static final String TAG = "PanGestureHandler";

    private boolean mGestureInProgress;

    private long mPanStartTime;
    private long interactionStartTime;

    /**
     * Both limits are in pixels, scaled in the constructor from the unscaled constants below.
     */
    private int mMaxFingerSpan;
    private int mFingerSpreadThreshold;

    private float mCurrLen;
    private float mPrevLen;
    /**
     * -1 after reset means no start span yet; onTouchInteraction fills it from the first measured
     * two-pointer span.
     */
    private float mStartLen;

    private float mCurrFingerDiffX;
    private float mCurrFingerDiffY;
    private float mPrevFingerDiffX;
    private float mPrevFingerDiffY;
    private float mFocusX;
    private float mFocusY;
    private float mStartFocusX;
    private float mStartFocusY;

    private float mPointer0DeltaX;
    private float mPointer0DeltaY;
    private float mPointer1DeltaX;
    private float mPointer1DeltaY;

    /**
     * Pointer ids, not indexes; -1 means none is tracked. They are mapped to indexes through
     * findPointerIndex on every update.
     */
    private int mActivePointer0;
    private int mActivePointer1;

    /**
     * Added to the raw focus so the reported focus stays continuous when tracking switches between
     * one and two pointers.
     */
    private float mFocusOffsetX;
    private float mFocusOffsetY;

    private boolean mSinglePointerMode;

    private static final int SECOND_POINTER_DETECTION_TIMEOUT = 30000;
    private static final int PAN_THRESHOLD = 10;
    private static final int MAX_FINGER_SPAN = 1200;

    public PanGestureHandler(GestureListeners.PanGestureListener listener, Context context, int handlerId) {
        super(listener, false, handlerId);
        // Scales by 1.5 times the screen density, e.g. density 2 gives 3, so the spread threshold
        // is (int)(10 * 3 + 0.5) = 30 px and the maximum span is 3600 px.
        float density = context.getResources().getDisplayMetrics().density * 1.5f;
        mFingerSpreadThreshold = (int) (PAN_THRESHOLD * density + 0.5f);
        mMaxFingerSpan = (int) (MAX_FINGER_SPAN * density + 0.5f);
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

    /**
     * A negative value corresponds to left, and a larger value means the x position is greater.
     *
     * @return The current X position on the screen.
     */
    public float getFocusX() {
        return mFocusX + mFocusOffsetX;
    }

    /**
     * A negative value corresponds to the top, and a larger value means the y position is greater.
     *
     * @return The current Y position on the screen.
     */
    public float getFocusY() {
        return mFocusY + mFocusOffsetY;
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

    public float getStartFocusX() {
        return mStartFocusX;
    }

    public float getStartFocusY() {
        return mStartFocusY;
    }

    /**
     * Cancels the interaction handling of this recognizer, ending a pan in progress.
     */
    @Override
    public void cancelInteractionHandling() {
        // Calls onPanEnd only if a pan was started, but always leaves the interaction.
        if (mGestureInProgress) {
            listener.onPanEnd(this);
            reset();
        }
        setInInteraction(false);
    }

    /**
     * Get the straight-line distance in pixels from the starting point to
     * the current point.
     *
     * @return the straight-line distance traveled since the start of interaction handling.
     */
    public float getTravelledDistance() {
        float dx = getTravelledDistanceX();
        float dy = getTravelledDistanceY();
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    public float getTravelledDistanceX() {
        // Uses the offset-corrected focus, so a finger lifting during the pan does not show up as
        // travel.
        return this.mFocusX + this.mFocusOffsetX - this.mStartFocusX;
    }

    public float getTravelledDistanceY() {
        return this.mFocusY + this.mFocusOffsetY - this.mStartFocusY;
    }

    @Override
    public boolean onTouchInteraction(TouchInteractionHandler touchInteractionHandler) {

        int pointerCount = touchInteractionHandler.getPointerCount();

        boolean pointer0IsActive = touchInteractionHandler.pointerIsActive(mActivePointer0);
        boolean pointer1IsActive = touchInteractionHandler.pointerIsActive(mActivePointer1);

        if (!mGestureInProgress) {

            // Recognition only runs within the timeout after the interaction starts; after that
            // this handler leaves the interaction.
            long timeDiff = touchInteractionHandler.getLastEvent().getEventTime() - interactionStartTime;
            if (timeDiff > SECOND_POINTER_DETECTION_TIMEOUT) {
                setInInteraction(false);
                return false;
            }

            if (pointerCount > 1) {

                // After onTouchInteractionStart only pointer 0 is set and pointer 1 is -1, so the
                // first multi-pointer event normally takes the else branch and fills pointer 1.
                if (!pointer0IsActive && !pointer1IsActive) {
                    // Neither tracked pointer is active: pick two new ones.
                    mActivePointer0 = findNewActivePointerId(touchInteractionHandler, -1);
                    mActivePointer1 = findNewActivePointerId(touchInteractionHandler, mActivePointer0);
                    // The start focus is reset whenever the pointer pair changes, so travelled
                    // distance is measured from the midpoint of the current pair.
                    adjustStartPositions(touchInteractionHandler);
                } else {

                    if (!pointer0IsActive) {
                        // Replace the missing first pointer.
                        mActivePointer0 = findNewActivePointerId(touchInteractionHandler, mActivePointer1);
                        adjustStartPositions(touchInteractionHandler);
                    } else if (!pointer1IsActive) {
                        // Replace the missing second pointer.
                        mActivePointer1 = findNewActivePointerId(touchInteractionHandler, mActivePointer0);
                        adjustStartPositions(touchInteractionHandler);
                    }

                }

                updateMetrics(touchInteractionHandler);

                // Covers both the -1 sentinel from reset and a zero span.
                if (mStartLen == -1 || mStartLen == 0) {
                    mStartLen = mCurrLen;
                }

                if (hasPerformedPan()) {

                    dispatchGestureEvent(GestureType.CONTINUOUS, 1, interactionStartTime);

                    mPanStartTime = touchInteractionHandler.getLastEvent().getEventTime();
                    // The pan is in progress only if the listener returns true; otherwise
                    // recognition is retried on later events.
                    mGestureInProgress = listener.onPanStart(this);

                    if (mGestureInProgress) {
                        dispatchGestureEvent(GestureType.CONTINUOUS, 3, interactionStartTime);
                        return true;
                    } else {
                        // The listener rejected the pan.
                        dispatchGestureEvent(GestureType.CONTINUOUS, 2, interactionStartTime);
                    }
                }

            }

        } else {

            // Lifting only one tracked finger does not end the pan; updateMetrics then follows the
            // remaining finger.
            if (!pointer0IsActive && !pointer1IsActive) {
                // Both tracked pointers are gone.
                listener.onPanEnd(this);
                reset();
            } else {
                updateMetrics(touchInteractionHandler);
                listener.onPan(this);
            }
            // Returns true on every event while a pan is in progress, including the one that ends
            // it.
            return true;

        }

        return false;
    }

    @Override
    public boolean onTouchInteractionEnd(TouchInteractionHandler touchInteractionHandler) {
        if (mGestureInProgress) {
            listener.onPanEnd(this);
            reset();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchInteractionStart(TouchInteractionHandler touchInteractionHandler) {
        // Clears any earlier pan state, so pointer 1 starts as -1 and mStartLen as -1.
        reset();
        mActivePointer0 = touchInteractionHandler.getActivePointerIds()[0];
        interactionStartTime = touchInteractionHandler.getLastEvent().getEventTime();
        return true;
    }

    private void adjustStartPositions(TouchInteractionHandler touchInteractionHandler) {
        int index0 = touchInteractionHandler.findPointerIndex(mActivePointer0);
        int index1 = touchInteractionHandler.findPointerIndex(mActivePointer1);
        mStartFocusX = touchInteractionHandler.getFocusX(index0, index1);
        mStartFocusY = touchInteractionHandler.getFocusY(index0, index1);
    }

    /**
     * Returns the first active id that differs from ignorePointerId, or -1 if there is none.
     * Passing -1 simply takes the first active pointer.
     */
    private int findNewActivePointerId(TouchInteractionHandler touchInteractionHandler, int ignorePointerId) {
        int[] pointers = touchInteractionHandler.getActivePointerIds();
        for (int i = 0; i < pointers.length; i++) {
            if (pointers[i] != ignorePointerId) {
                return pointers[i];
            }
        }
        return -1;
    }

    private boolean hasPerformedPan() {

        // A span wider than the scaled maximum is never treated as a pan.
        if (mCurrLen > mMaxFingerSpan) {
            return false;
        }

        // Both fingers have to move in the same direction horizontally or vertically
        // without spreading apart along the other axis.
        return (mPointer0DeltaX * mPointer1DeltaX > 0 && Math.abs(mCurrFingerDiffY - mPrevFingerDiffY) < mFingerSpreadThreshold)
                || (mPointer0DeltaY * mPointer1DeltaY > 0 && Math.abs(mCurrFingerDiffX - mPrevFingerDiffX) < mFingerSpreadThreshold);
    }

    /**
     * Restores the idle state. The start focus and start time are not cleared here; they are
     * overwritten when a new pair is chosen and at the next interaction start.
     */
    private void reset() {
        mActivePointer0 = -1;
        mActivePointer1 = -1;
        mGestureInProgress = false;
        mSinglePointerMode = false;
        mFocusX = 0;
        mFocusY = 0;
        mPrevFingerDiffX = 0;
        mPrevFingerDiffY = 0;
        mCurrFingerDiffX = 0;
        mCurrFingerDiffY = 0;
        mCurrLen = 0;
        mPrevLen = 0;
        mStartLen = -1;
        mFocusOffsetX = 0;
        mFocusOffsetY = 0;
    }

    private void updateMetrics(TouchInteractionHandler touchInteractionHandler) {

        int index0 = touchInteractionHandler.findPointerIndex(mActivePointer0);
        int index1 = touchInteractionHandler.findPointerIndex(mActivePointer1);

        int singlePointerIndex = -1;
        // Fall back to tracking a single pointer when one of the two is missing.
        if (index0 == -1 || index1 == -1) {
            // When exactly one index is -1, max picks the one that is still valid.
            singlePointerIndex = Math.max(index0, index1);
        }

        if (singlePointerIndex != -1) {

            mSinglePointerMode = true;

            PointF singleTouchPoint = touchInteractionHandler.getCurrentPointerLocation(singlePointerIndex);
            float currentFingerDiffX = mCurrFingerDiffX;
            // Only happens when the previous update had a nonzero span. Single-pointer updates
            // zero the span, so this normally applies once, right after two-pointer tracking.
            // Example: midpoint 100 and remaining finger at 150 give an offset of -50, so
            // getFocusX still returns 100.
            if (currentFingerDiffX != 0) {
                mFocusOffsetX += mFocusX - singleTouchPoint.x;
            }

            float currentFingerDiffY = mCurrFingerDiffY;
            if (currentFingerDiffY != 0) {
                mFocusOffsetY += mFocusY - singleTouchPoint.y;
            }

            mFocusX = singleTouchPoint.x;
            mFocusY = singleTouchPoint.y;
            // The last two-pointer span becomes the previous span, and the current span reads 0
            // while only one finger is tracked.
            mPrevFingerDiffX = currentFingerDiffX;
            mPrevFingerDiffY = currentFingerDiffY;
            mCurrFingerDiffX = 0;
            mCurrFingerDiffY = 0;
            mCurrLen = 0;
            mPrevLen = 0;

            // Only the remaining pointer gets a delta and the missing one is set to 0, so
            // hasPerformedPan's products are 0 and it cannot start a pan in this mode.
            if (singlePointerIndex == index0) {
                PointF pointDelta = touchInteractionHandler.getPreviousPointerLocation(singlePointerIndex);
                mPointer0DeltaX = mFocusX - pointDelta.x;
                mPointer0DeltaY = mFocusY - pointDelta.y;
                mPointer1DeltaX = 0;
                mPointer1DeltaY = 0;
            } else {
                PointF pointDelta = touchInteractionHandler.getPreviousPointerLocation(singlePointerIndex);
                mPointer1DeltaX = mFocusX - pointDelta.x;
                mPointer1DeltaY = mFocusY - pointDelta.y;
                mPointer0DeltaX = 0;
                mPointer0DeltaY = 0;
            }

        } else {

            float prevFocusX = mFocusX;
            float prevFocusY = mFocusY;

            mFocusX = touchInteractionHandler.getFocusX(index0, index1);
            mFocusY = touchInteractionHandler.getFocusY(index0, index1);
            // Returning to two pointers moves the raw focus back to the midpoint, so the offset
            // takes up that jump the same way.
            if (mSinglePointerMode) {
                mFocusOffsetX += prevFocusX - mFocusX;
                mFocusOffsetY += prevFocusY - mFocusY;
                mSinglePointerMode = false;
            }

            mPrevFingerDiffX = touchInteractionHandler.getPreviousPointerSpanX(index0, index1);
            mPrevFingerDiffY = touchInteractionHandler.getPreviousPointerSpanY(index0, index1);
            mCurrFingerDiffX = touchInteractionHandler.getCurrentPointerSpanX(index0, index1);
            mCurrFingerDiffY = touchInteractionHandler.getCurrentPointerSpanY(index0, index1);
            mCurrLen = touchInteractionHandler.getCurrentPointerSpan(index0, index1);
            mPrevLen = touchInteractionHandler.getPreviousPointerSpan(index0, index1);

            PointF pointerLocation0Curr = touchInteractionHandler.getCurrentPointerLocation(index0);
            PointF pointerLocation1Curr = touchInteractionHandler.getCurrentPointerLocation(index1);
            PointF pointerLocation0Prev = touchInteractionHandler.getPreviousPointerLocation(index0);
            PointF pointerLocation1Prev = touchInteractionHandler.getPreviousPointerLocation(index1);

            // Per-pointer motion since the previous event, used by hasPerformedPan to test whether
            // both fingers move the same way.
            mPointer0DeltaX = pointerLocation0Curr.x - pointerLocation0Prev.x;
            mPointer0DeltaY = pointerLocation0Curr.y - pointerLocation0Prev.y;
            mPointer1DeltaX = pointerLocation1Curr.x - pointerLocation1Prev.x;
            mPointer1DeltaY = pointerLocation1Curr.y - pointerLocation1Prev.y;
        }
    }

}
