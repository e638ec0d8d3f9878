/*
 * Recognizes two-finger double taps and two-finger long presses from the touch callbacks.
 * onTouchInteractionStart treats the touch as a second tap when a single-tap expiry message is
 * still pending. onTouchInteraction picks up the second finger, arms the long-press timer and
 * drops out once a finger or the focus moves too far. onTouchInteractionEnd either reports the
 * double tap or posts the expiry message that opens the window for a second tap.
 */
package com.renreria.bamboopapertab.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TwoFingerDoubleTapGestureHandler extends GestureHandler<GestureListeners.TwoFingerDoubleTapListener> {

	private static final String TAG = "TwoFingerDoubleTapGH";
	private static final boolean DEBUG = false;
	/**
	 * Slop in dp, scaled by density in the constructor and rounded: at density 2.0 it is 120 px,
	 * compared squared as 14400.
	 */
	private static final int DOUBLE_TAP_TOUCH_SLOP = 60;
	/**
	 * Longest a first tap may last, in ms, and still open the double-tap window.
	 */
	private static final int TAP_TIMEOUT = 140;
	private static final int TOUCH_SLOP = 10;
	/**
	 * Window in ms after a short first tap in which a new touch counts as the second tap.
	 */
	private static final int SINGLE_TAP_TIMEOUT = 180;
	private long interactionStartTime;
	private long doubleTapInteractionStartTime;
	private long longPressTimeout;
	private int touchSlopSquare;
	private int doubleTapSquare;
	
	private static final int SINGLE_TAP_EXPIRED = 1;
	private static final int LONG_PRESS = 2;
	private static final int LONG_PRESS_TIMEOUT = 280;
	/**
	 * The messages pending here carry the gesture state between touches; with no looper argument,
	 * the Handler delivers them on the thread that built it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SINGLE_TAP_EXPIRED:
					// While a long press is still scheduled, no expiry event (subtype 5) is sent.
					if(hasMessages(LONG_PRESS))
						return;
					dispatchGestureEvent(GestureType.INSTANT, 5, interactionStartTime);
				break;
				
				case LONG_PRESS:
					dispatchLongPress();
				break;
			}
		}
	};
	
	private boolean longPressHandled;
	private float startX0;
	private float startY0;
	private float startX1;
	private float startY1;
	private float startFocusX;
	private float startFocusY;
	private float currentFocusX;
	private float currentFocusY;
	
	private boolean initialized;
	private int activePointer0Id;
	private int activePointer1Id;
	
	private boolean possibleDoubleTap;
	
	private String description;


	public TwoFingerDoubleTapGestureHandler(GestureListeners.TwoFingerDoubleTapListener listener, Context context, int id) {
		super(listener, false, id);
		final float density = context.getResources().getDisplayMetrics().density;
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		
		int touchSlop = configuration.getScaledTouchSlop();
		touchSlopSquare = touchSlop * touchSlop;
		
		int doubleTapSlop = (int)(DOUBLE_TAP_TOUCH_SLOP * density + 0.5f);
		doubleTapSquare = doubleTapSlop * doubleTapSlop;
		
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
	}

	/* (non-Javadoc)
	 * @see com.renreria.bamboopapertab.gesture.GestureHandler#cancelInteractionHandling()
	 */
	@Override
	public void cancelInteractionHandling() {
		setInInteraction(false);
		possibleDoubleTap = false;
		handler.removeMessages(SINGLE_TAP_EXPIRED);
		handler.removeMessages(LONG_PRESS);
		listener.onGestureInterrupted();
	}
	
	private void dispatchLongPress() {
		// If the listener declines, nothing is dispatched and no state changes.
		if(!listener.onTwoFingerLongPress(this))
			return;
		dispatchGestureEvent(GestureType.INSTANT, 4, interactionStartTime);
		handler.removeMessages(SINGLE_TAP_EXPIRED);
		longPressHandled = true;
	}
	
	/**
	 * Returns the first active pointer id other than oldActivePointerId, or -1 if there is none.
	 */
	private int findNewActivePointerId(TouchInteractionHandler touchInteractionData, int oldActivePointerId) {
		final int[] pointerIds = touchInteractionData.getActivePointerIds();
		for(int i = 0; i < pointerIds.length; i++)
			if(pointerIds[i] != oldActivePointerId)
				return pointerIds[i];
	
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.renreria.bamboopapertab.gesture.GestureHandler#onGestureEvent(com.renreria.bamboopapertab.gesture.GestureHandler.GestureType, int, long, boolean)
	 */
	@Override
	public void onGestureEvent(GestureType gestureType, int subType, long eventTime, boolean wasHandled) {
	}
	
	@Override
	public boolean onTouchInteraction(TouchInteractionHandler touchInteractionData) {
		final int pointerCount = touchInteractionData.getPointerCount();
		// Checks run only while the first finger is down; after it lifts, moves change nothing
		// until the touch ends.
		if(touchInteractionData.pointerIsActive(activePointer0Id)) {
			int pointerIndex = touchInteractionData.findPointerIndex(activePointer0Id);
			PointF point = touchInteractionData.getCurrentPointerLocation(pointerIndex);
			int deltaX0 = (int)(point.x - startX0);
			int deltaY0 = (int)(point.y - startY0);
			int distanceSquare = deltaX0 * deltaX0 + deltaY0 * deltaY0;
			// Moving the first finger past the system touch slop cancels both timers and leaves
			// the interaction.
			if(distanceSquare > touchSlopSquare) {
				handler.removeMessages(SINGLE_TAP_EXPIRED);
				handler.removeMessages(LONG_PRESS);
				setInInteraction(false);
				return false;
			}
			
			if(pointerCount > 1) {
				// The second finger is chosen once; the long press is cleared here and re-armed
				// below only for a first tap.
				if(activePointer1Id == -1) {
					activePointer1Id = findNewActivePointerId(touchInteractionData, activePointer0Id);
					handler.removeMessages(LONG_PRESS);
				}
				if(!touchInteractionData.pointerIsActive(activePointer1Id)) {
					handler.removeMessages(SINGLE_TAP_EXPIRED);
					handler.removeMessages(LONG_PRESS);
					setInInteraction(false);
					return false;
				}
				
				int pointer1Index = touchInteractionData.findPointerIndex(activePointer1Id);
				
				// Only a first tap records the start focus. On a second tap the first tap's focus
				// is kept, so the check below measures where the second tap lands: with a 120 px
				// slop, an offset of 100 px and 80 px gives 16400 > 14400 and ends the
				// interaction.
				if(!initialized && !possibleDoubleTap) {
					startFocusX = touchInteractionData.getFocusX(pointerIndex, pointer1Index);
					startFocusY = touchInteractionData.getFocusY(pointerIndex, pointer1Index);
					PointF point2 = touchInteractionData.getCurrentPointerLocation(pointer1Index);
					startX1 = point2.x;
					startY1 = point2.y;
					handler.sendEmptyMessageDelayed(LONG_PRESS, longPressTimeout);
				}
				
				initialized = true;
				
				currentFocusX = touchInteractionData.getFocusX(pointerIndex, pointer1Index);
				currentFocusY = touchInteractionData.getFocusY(pointerIndex, pointer1Index);
				
				int deltaX = (int)(startFocusX - currentFocusX);
				int deltaY = (int)(startFocusY - currentFocusY);
				distanceSquare = deltaX * deltaX + deltaY * deltaY;
				
				// Moving the second finger past the touch slop cancels only the pending long
				// press.
				if(handler.hasMessages(LONG_PRESS)) {
					PointF point1 = touchInteractionData.getCurrentPointerLocation(pointer1Index);
					int deltaX1 = (int)(point1.x - startX1);
					int deltaY1 = (int)(point1.y - startY1);
					if(deltaX1 * deltaX1 + deltaY1 * deltaY1 > touchSlopSquare)
						handler.removeMessages(LONG_PRESS);
				}
				
				if(distanceSquare > doubleTapSquare) {
					handler.removeMessages(SINGLE_TAP_EXPIRED);
					setInInteraction(false);
				}
			}
		}
		return false;
		
	}

	@Override
	public boolean onTouchInteractionEnd(TouchInteractionHandler touchInteractionData) {
		//The TouchInteraction is ended, so we don't need these messages anymore
		handler.removeMessages(LONG_PRESS);
		
		// Timed from this touch's start, so TAP_TIMEOUT limits only first taps; a 150 ms first tap
		// opens no window.
		final long duration = touchInteractionData.getLastEvent().getEventTime() - interactionStartTime;
		
		if(!initialized || (!possibleDoubleTap && duration > TAP_TIMEOUT)) {
			return false;
		}
		
		boolean handled = false;
		
		// A second tap is reported with the first tap's start time. A first tap posts
		// SINGLE_TAP_EXPIRED instead, so a tap ending at uptime 1100 leaves until 1280 for the
		// next touch to start.
		if(possibleDoubleTap) {
			handled = listener.willHandleTwoFingerDoubleTap(this);
			int gType = handled ? 4 : 2;
			dispatchGestureEvent(GestureType.INSTANT, gType, doubleTapInteractionStartTime);
			listener.onTwoFingerDoubleTap(this);
		}
		else
			handler.sendEmptyMessageDelayed(SINGLE_TAP_EXPIRED, SINGLE_TAP_TIMEOUT);
		
		return handled;
	}

	@Override
	public boolean onTouchInteractionStart(TouchInteractionHandler touchInteractionData) {
		final MotionEvent event = touchInteractionData.getLastEvent();
		
		currentFocusX = 0;
		currentFocusY = 0;
		activePointer0Id = touchInteractionData.getActivePointerIds()[0];
		activePointer1Id = -1;
		int pointerIndex = touchInteractionData.findPointerIndex(activePointer0Id);
		PointF startPoint = touchInteractionData.getCurrentPointerLocation(pointerIndex);
		startX0 = startPoint.x;
		startY0 = startPoint.y;
		interactionStartTime = event.getEventTime();
		
		// A pending expiry means the last first tap ended under 180 ms ago; removing it suppresses
		// the single-tap event.
		possibleDoubleTap = handler.hasMessages(SINGLE_TAP_EXPIRED);
		if(possibleDoubleTap)
			handler.removeMessages(SINGLE_TAP_EXPIRED);
		else
			doubleTapInteractionStartTime = interactionStartTime;
		
		initialized = false;
		
		return true;
	}
	
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * Builds a debug string with each active pointer's id, position and contact size.
	 */
	public String toString(TouchInteractionHandler touchInteractionData) {
		final int[] pointerIds = touchInteractionData.getActivePointerIds();
		
		StringBuilder builder = new StringBuilder();
		final MotionEvent event = touchInteractionData.getLastEvent();
		for(int i = 0; i < pointerIds.length; i++) {
			final int pointerIndex = touchInteractionData.findPointerIndex(pointerIds[i]);
			final PointF point = touchInteractionData.getCurrentPointerLocation(pointerIndex);
			builder.append("pointer ").append(pointerIds[i]).append(" @ {")
				.append(point.x).append(" , ")
				.append(point.y).append("}, size: ")
				.append(event.getSize(event.findPointerIndex(pointerIds[i])))
				.append("\n");
		}
		return builder.append("---").toString();
	}
}
