package com.renreria.bamboopapertab.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;

import app.touch.MotionEventHelper;

/**
 * Tracks a two-finger drag, pinch and rotate. It starts when exactly two pointers are down and
 * survives a phase where only one of them remains. During that phase the focus offset keeps the
 * reported focus continuous.
 */
public class TwoFingerGestureHandler extends GestureHandler<GestureListeners.TwoFingerGestureListener> {
	
	private static final String TAG = "TwoFingerGestureHandler";
	private static final boolean DEBUG = false;

	/*
	 * we will give the user a grace time until the detection of the second pointer is forced (in ms)
	 */
	private static final int SECOND_POINTER_DETECTION_TIMEOUT = 30000;

	private long interactionStartTime;
	private long currentEventTime;
	
	private PointF currPoint0 = new PointF();
	private PointF currPoint1 = new PointF();

	private boolean mouseOrTouchpadEvent;

	private boolean mGestureInProgress;

	private int mActivePointer0;
	private int mActivePointer1;
	private float mFocusX, mFocusY;
	private float mStartFocusX, mStartFocusY;
	private float mStartLen;
	private boolean mSinglePointerMode;
	private float mCurrAngle;
	private float mPrevFingerDiffX;
	private float mPrevFingerDiffY;
	private float mCurrFingerDiffX;
	private float mCurrFingerDiffY;
	private float mCurrLen;
	private float mPrevLen;
	private float mFocusOffsetX;
	private float mFocusOffsetY;
	
	public TwoFingerGestureHandler(GestureListeners.TwoFingerGestureListener listener, Context context, int id) {
		super(listener, false, id);
	}

	private void adjustStartPositions(TouchInteractionHandler touchInteractionData) {
		int id0Index = touchInteractionData.findPointerIndex(mActivePointer0);
		int id1Index = touchInteractionData.findPointerIndex(mActivePointer1);
		mStartFocusX = touchInteractionData.getFocusX(id0Index, id1Index);
		mStartFocusY = touchInteractionData.getFocusY(id0Index, id1Index);
	}

	/* (non-Javadoc)
	 * @see com.renreria.bamboopapertab.gesture.GestureHandler#cancelInteractionHandling()
	 */
	@Override
	public void cancelInteractionHandling() {
		if(mGestureInProgress) {
			// No event is available on cancel. uptimeMillis is the same time base as MotionEvent
			// event times, so end times stay comparable.
			currentEventTime = SystemClock.uptimeMillis();
			listener.onTwoFingerEnd(this);
			reset();
		}
		
		setInInteraction(false);
	}
	
	private int findNewActivePointerId(TouchInteractionHandler touchInteractionData, int oldActivePointerId) {
		final int[] pointerIds = touchInteractionData.getActivePointerIds();
		for(int i = 0; i < pointerIds.length; i++)
			if(pointerIds[i] != oldActivePointerId) {
				return pointerIds[i];
			}
	
		return -1;
	}

	/**
	 * Return the angle between the two pointers forming the gesture
	 * in radians. Angles are measured counter-clockwise with 0 along
	 * the positive X axis.
	 * 
	 * @return The current rotation angle of the gesture in radians.
	 */
	public float getCurrAngle() {
		return mCurrAngle;
	}

	/**
	 * @return currentEventTime the time of the last processed event
	 */
	public long getCurrentEventTime() {
		return currentEventTime;
	}

	/**
	 * Return the current distance between the two pointers forming the
	 * gesture in world or pixel units.
	 * 
	 * @return The current distance between the two pointers forming the
	 *         gesture.
	 */
	public float getCurrentSpan() {
		return mCurrLen;
	}
	
	/**
	 * Return the current x distance between the two pointers forming the
	 * gesture in world or pixel units.
	 * 
	 * @return The current x distance between the two pointers forming the
	 *         gesture.
	 */
	public float getCurrentSpanX() {
		return mCurrFingerDiffX;
	}

	/**
	 * Return the current y distance between the two pointers forming the
	 * gesture in world or pixel units.
	 * 
	 * @return The current y distance between the two pointers forming the
	 *         gesture.
	 */
	public float getCurrentSpanY() {
		return mCurrFingerDiffY;
	}

	/**
	 * Return the X coordinate of the current gesture's focal point.
	 * If a gesture is in progress, the focal point is between
	 * each of the pointers forming the gesture.
	 * 
	 * @return X coordinate of the focal point in pixels.
	 */
	public float getFocusX() {
		// The offset absorbs focus jumps when a finger lifts or returns, so listeners see a
		// continuous focus.
		return mFocusX + mFocusOffsetX;
	}

	/**
	 * Return the Y coordinate of the current gesture's focal point.
	 * If a gesture is in progress, the focal point is between
	 * each of the pointers forming the gesture.
	 * 
	 * @return Y coordinate of the focal point in pixels.
	 */
	public float getFocusY() {
		return mFocusY + mFocusOffsetY;
	}

	/**
	 * Return the previous distance between the two pointers forming the
	 * gesture in world or pixel units.
	 * 
	 * @return The previous distance between the two pointers forming the
	 *         gesture.
	 */
	public float getPreviousSpan() {
		return mPrevLen;
	}

	/**
	 * Return the previous x distance between the two pointers forming the
	 * gesture in world or pixel units.
	 * 
	 * @return The previous x distance between the two pointers forming the
	 *         gesture.
	 */
	public float getPreviousSpanX() {
		return mPrevFingerDiffX;
	}

	/**
	 * Return the previous y distance between the two pointers forming the
	 * gesture in world or pixel units.
	 * 
	 * @return The previous y distance between the two pointers forming the
	 *         gesture.
	 */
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
	 * @return the travelled Distance in pixel units between start and end position of this gesture
	 */
	public float getTravelledDistance() {
		float dx = getTravelledDistanceX();
		float dy = getTravelledDistanceY();
		return (float)Math.sqrt(dx * dx + dy * dy);
	}
	
	/**
	 * @return the travelled Distance in pixel units between start and end position of this gesture along
	 * the	x-axis
	 */
	public float getTravelledDistanceX() {
		// Uses the offset-corrected focus, so lifting one finger does not show up as travel.
		return getFocusX() - mStartFocusX;
	}
	
	/**
	 * @return the travelled Distance in pixel units between start and end position of this gesture along
	 * the	y-axis
	 */
	public float getTravelledDistanceY() {
		return getFocusY() - mStartFocusY;
	}
	
	/**
	 * @return the first finger's position on the x axis if available, -1 otherwise
	 */
	public float getX0() {
		return currPoint0 != null ? currPoint0.x : -1;
	}
	
	/**
	 * @return the second finger's position on the x axis if available, -1 otherwise
	 */
	public float getX1() {
		return currPoint1 != null ? currPoint1.x : -1;
	}
	
	/**
	 * @return the first finger's position on the y axis if available, -1 otherwise
	 */
	public float getY0() {
		return currPoint0 != null ? currPoint0.y : -1;
	}
	
	/**
	 * @return the second finger's position on the y axis if available, -1 otherwise
	 */
	public float getY1() {
		return currPoint1 != null ? currPoint1.y : -1;
	}
	
	/**
	 * @return true if it appears that the last gesture was performed using a touchpad or the mouse
	 */
	public boolean isMouseOrTouchpadEvent() {
		return mouseOrTouchpadEvent;
	}
	
	public boolean isSinglePointerMode() {
		return mSinglePointerMode;
	}

	/**
	 * mStartLen = -1 marks the start span as not yet taken; pointer ids of -1 mean no pointer is
	 * chosen.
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
		mouseOrTouchpadEvent = false;
	}
	
	private void updateAngle() {
		float x = getCurrentSpanX();
		float y = getCurrentSpanY();
		// atan2 yields (-π, π]. For example, a span of (10, 10) gives π/4.
		mCurrAngle = (float) Math.atan2(y, x);
	}

	/**
	 * Calculate values based on the current state of touch data
	 * @param touchInteractionData
	 */
	private void updateMetrics(TouchInteractionHandler touchInteractionData) {
		int id0Index = touchInteractionData.findPointerIndex(mActivePointer0);
		int id1Index = touchInteractionData.findPointerIndex(mActivePointer1);
		int nIndex = -1;
		
		// If exactly one tracked pointer is gone, its index is -1, so max gives the index of the
		// finger still down.
		if (id0Index == -1 || id1Index == -1) {
			nIndex = Math.max(id0Index, id1Index);
		}
		
		if (nIndex != -1) {
			// We are in a state of transition, so we enter the single pointer mode
			mSinglePointerMode = true;
			PointF point = touchInteractionData.getCurrentPointerLocation(nIndex);
			float centerX = point.x;
			float centerY = point.y;
			
			// Runs only when the previous event had two fingers, because diffs are zeroed in
			// single-pointer mode. For example, a midpoint focus of 100 with the remaining finger
			// at 60 gives offset 40, and the reported focus stays 100.
			if(mCurrFingerDiffX != 0)
				mFocusOffsetX += mFocusX - centerX;
			if(mCurrFingerDiffY != 0)
				mFocusOffsetY += mFocusY - centerY;
			mFocusX = centerX;
			mFocusY = centerY;
			mPrevFingerDiffX = mCurrFingerDiffX;
			mPrevFingerDiffY = mCurrFingerDiffY;

			mPrevLen = 0;
			mCurrLen = 0;
			mCurrFingerDiffX = 0;
			mCurrFingerDiffY = 0;
		} else {
			final float pvx = mFocusX;
			final float pvy = mFocusY;
			mFocusX = touchInteractionData.getFocusX(id0Index, id1Index);
			mFocusY = touchInteractionData.getFocusY(id0Index, id1Index);
			
			// When a second finger returns, the focus jumps from the single finger back to the
			// midpoint, and that jump is added to the offset. For example, with the finger at 60,
			// offset 40 and a new midpoint of 80, the offset becomes 20 and the reported focus
			// stays 100.
			if (mSinglePointerMode) {
				mFocusOffsetX += pvx - mFocusX;
				mFocusOffsetY += pvy - mFocusY;
				mSinglePointerMode = false;
			}
			
			mPrevFingerDiffX = touchInteractionData.getPreviousPointerSpanX(id0Index, id1Index);
			mPrevFingerDiffY = touchInteractionData.getPreviousPointerSpanY(id0Index, id1Index);
			mCurrFingerDiffX = touchInteractionData.getCurrentPointerSpanX(id0Index, id1Index);
			mCurrFingerDiffY = touchInteractionData.getCurrentPointerSpanY(id0Index, id1Index);

			mCurrLen = touchInteractionData.getCurrentPointerSpan(id0Index, id1Index);
			mPrevLen = touchInteractionData.getPreviousPointerSpan(id0Index, id1Index);

			updateAngle();
			updateTouchPoints(touchInteractionData);
		}
	}

	private void updateTouchPoints(TouchInteractionHandler touchInteractionData) {
		int id0Index = touchInteractionData.findPointerIndex(mActivePointer0);
		int id1Index = touchInteractionData.findPointerIndex(mActivePointer1);
		currPoint0 = touchInteractionData.getCurrentPointerLocation(id0Index);
		currPoint1 = touchInteractionData.getCurrentPointerLocation(id1Index);
	}

	@Override
	public boolean onTouchInteraction(TouchInteractionHandler touchInteractionData) {
		final int pointerCount = touchInteractionData.getPointerCount();
		final boolean id0Active = touchInteractionData.pointerIsActive(mActivePointer0);
		final boolean id1Active = touchInteractionData.pointerIsActive(mActivePointer1);
		
		//If we have two pointers but only one of them is actually in gesture, we will process that pointer as well if he is a new finger
		if(!mGestureInProgress) {
			final long duration = touchInteractionData.getLastEvent().getEventTime() - interactionStartTime;
			
			// More than two pointers, or no second pointer within
			// SECOND_POINTER_DETECTION_TIMEOUT, abandons the interaction.
			if(duration > SECOND_POINTER_DETECTION_TIMEOUT || pointerCount > 2) {
				setInInteraction(false);
				return false;
			}
			
			if(pointerCount != 2)
				return false;
			
			// If neither pointer is down, the first two active ids are taken; otherwise the
			// missing pointer is replaced. The start focus is re-taken whenever the pair changes.
			if(!id0Active && !id1Active) {
				mActivePointer0 = findNewActivePointerId(touchInteractionData, -1);
				mActivePointer1 = findNewActivePointerId(touchInteractionData, mActivePointer0);
				adjustStartPositions(touchInteractionData);
			}
				
			else if(!id0Active) {
				mActivePointer0 = findNewActivePointerId(touchInteractionData, mActivePointer1);
				adjustStartPositions(touchInteractionData);
			} else if(!id1Active) {
				mActivePointer1 = findNewActivePointerId(touchInteractionData, mActivePointer0);
				adjustStartPositions(touchInteractionData);
			}
			
			updateMetrics(touchInteractionData);
			
			if(mStartLen == -1 || mStartLen == 0)
				mStartLen = mCurrLen;
			
			dispatchGestureEvent(GestureType.CONTINUOUS, 1, interactionStartTime);
			currentEventTime = touchInteractionData.getLastEvent().getEventTime();
			
			mouseOrTouchpadEvent = MotionEventHelper.isMouseOrTouchpadSource(touchInteractionData.getLastEvent());
			// The listener decides whether the gesture begins. If it declines, the next event
			// retries while two pointers stay down and time remains.
			mGestureInProgress = listener.onTwoFingerStart(this);
			if(mGestureInProgress) {
				dispatchGestureEvent(GestureType.CONTINUOUS, 3, interactionStartTime);
				return true;
			}
			dispatchGestureEvent(GestureType.CONTINUOUS, 2, interactionStartTime);
			return false;
		} else {
			// The gesture ends once both tracked pointers are gone, even if other fingers are
			// still down.
			if(!id0Active && !id1Active) {
				currentEventTime = touchInteractionData.getLastEvent().getEventTime();
				mouseOrTouchpadEvent = MotionEventHelper.isMouseOrTouchpadSource(touchInteractionData.getLastEvent());
				listener.onTwoFingerEnd(this);
				reset();
			} else {
				updateMetrics(touchInteractionData);
				currentEventTime = touchInteractionData.getLastEvent().getEventTime();
				mouseOrTouchpadEvent = MotionEventHelper.isMouseOrTouchpadSource(touchInteractionData.getLastEvent());
				listener.onTwoFingerMove(this);
			}
		}
		
		return true;
	}

	@Override
	public boolean onTouchInteractionEnd(TouchInteractionHandler touchInteractionData) {
		// Returns true only when a started gesture is ended here.
		if(mGestureInProgress) {
			currentEventTime = touchInteractionData.getLastEvent().getEventTime();
			mouseOrTouchpadEvent = MotionEventHelper.isMouseOrTouchpadSource(touchInteractionData.getLastEvent());
			listener.onTwoFingerEnd(this);
			reset();
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onTouchInteractionStart(TouchInteractionHandler touchInteractionData) {
		reset();
		// Pointer 1 stays -1 until a second finger appears in onTouchInteraction.
		mActivePointer0 = touchInteractionData.getActivePointerIds()[0];
		interactionStartTime = touchInteractionData.getLastEvent().getEventTime();
		mouseOrTouchpadEvent = MotionEventHelper.isMouseOrTouchpadSource(touchInteractionData.getLastEvent());
		
		return true;
	}
}
