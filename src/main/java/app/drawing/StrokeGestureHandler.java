/*
 * Turns stylus, eraser, mouse and finger events from a TouchInteractionHandler into stroke
 * callbacks on a StrokeListener. Each touch callback runs processTouchPoint2. It picks the input
 * by tool type, updates previousPoint, startPoint and currentPoint, and then calls
 * onStrokeStarted, onStrokeMoved, onStrokeUpdated or onStrokeCancelled with the handler itself, so
 * the listener reads those public fields. A stylus, eraser or qualifying mouse pointer always
 * takes precedence over a finger. Finger strokes are filtered further: nothing is drawn for a
 * touch-down near a just-ended eraser hover, for a fast jump from the last recorded sample, or for
 * a tap inside the box left by a recent second finger.
 */
package app.drawing;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.renreria.bamboopapertab.gesture.GestureHandler;
import com.renreria.bamboopapertab.gesture.HoverManager;
import com.renreria.bamboopapertab.gesture.TouchInteractionHandler;

import app.touch.MotionEventHelper;
import app.touch.MotionSample;

public final class StrokeGestureHandler extends GestureHandler<StrokeListener> implements HoverManager.HoverListener {
    /**
     * Pointer id picked by choosePointerId for the finger stroke, or -1; a finger lift reads its
     * end location from this pointer.
     */
    public int activePointerId = -1;
    public int axisSign;
    /**
     * Square of 600 * resolutionScale per side, placed at the origin until a second finger
     * re-centres it on itself.
     */
    public RectF boundingRect;
    public MotionSample currentPoint = MotionSample.obtain();
    public MotionSample hoverPoint = MotionSample.obtain();
    public MotionSample startPoint = MotionSample.obtain();
    public boolean isPortraitAxis;
    /**
     * Wall-clock milliseconds of the last second-finger landing; because it starts at 0, the first
     * finger down always passes the 1 s check.
     */
    public long lastSpeedReadTime;
    /**
     * Last accepted location in view coordinates, starting at (-1, -1); isBeyondThreshold measures
     * moves against it.
     */
    public PointF previousPoint;
    /**
     * Pointer picked on the previous event; on pointer-up it is compared with a fresh pick to tell
     * whether the stroke's finger changed.
     */
    public int previousPointerId = -1;
    /**
     * Raw screen position and wall-clock time of the last two recorded samples, used by the speed
     * test on finger down.
     */
    public MotionEventHelper.TrackedPoints previousSample;
    public float resolutionScale;
    /**
     * Pointer id whose moves extend the finger stroke; it becomes -1 when the stroke ends or its
     * pointer vanishes.
     */
    public int strokePointerId = -1;
    /**
     * Pointer index, not id, of the stylus-like pointer in the last event, or -1; touchPointerId
     * is likewise an index.
     */
    public int stylusPointerId;
    /**
     * While true, finger input draws nothing but stylus input still draws.
     */
    public boolean suspended;
    public int toolType;
    public int touchPointerId;
    /**
     * True from an accepted finger down until its lift or pointer-up end, and required before
     * finger moves and lifts are handled.
     */
    public boolean touchStrokeActive;

    public StrokeGestureHandler(StrokeListener strokeDetectionListener, float scale) {
        super(strokeDetectionListener, 10);
        this.previousSample = new MotionEventHelper.TrackedPoints();
        this.touchStrokeActive = false;
        this.previousPoint = new PointF(-1.0f, -1.0f);
        this.stylusPointerId = -1;
        this.toolType = 0;
        this.touchPointerId = -1;
        this.isPortraitAxis = true;
        this.axisSign = 1;
        this.resolutionScale = scale;
        this.boundingRect = new RectF(0.0f, 0.0f, 600.0f * scale, scale * 600.0f);
        this.suspended = false;
    }

    /**
     * Picks, among the handler's active pointers, the one with the smallest axisSign times its Y
     * (portrait) or X coordinate, which with the defaults is the topmost. For ids [4, 7] at y 300
     * and 120, id 7 wins. Pointers absent from the event are logged and skipped, and -1 is
     * returned when none is present.
     */
    public final int choosePointerId(MotionEvent motionEvent, TouchInteractionHandler touchInteractionHandler) {
        int pointerId;
        float position;
        if (touchInteractionHandler.getActivePointerIds().length > 0) {
            pointerId = touchInteractionHandler.getActivePointerIds()[0];
            int findPointerIndex = motionEvent.findPointerIndex(pointerId);
            if (findPointerIndex != -1) {
                position = this.isPortraitAxis ? motionEvent.getY(findPointerIndex) : motionEvent.getX(findPointerIndex);
            } else {
                Log.w("WritingTouchHandler", "getHighestPointerId() pointer not in event " + pointerId);
                // With axisSign 1, Float.MAX_VALUE lets any present later pointer replace a
                // missing first one.
                position = Float.MAX_VALUE;
                pointerId = -1;
            }
        } else {
            pointerId = -1;
            position = Float.MAX_VALUE;
        }
        for (int index = 1; index < touchInteractionHandler.getActivePointerIds().length; index++) {
            int candidateId = touchInteractionHandler.getActivePointerIds()[index];
            int findPointerIndex2 = motionEvent.findPointerIndex(candidateId);
            if (findPointerIndex2 != -1) {
                float candidatePosition;
                if (this.isPortraitAxis) {
                    candidatePosition = motionEvent.getY(findPointerIndex2);
                } else {
                    candidatePosition = motionEvent.getX(findPointerIndex2);
                }
                if (this.axisSign * candidatePosition < this.axisSign * position) {
                    pointerId = candidateId;
                    position = candidatePosition;
                }
            } else {
                Log.w("WritingTouchHandler", "getHighestPointerId() pointer not in event " + candidateId);
            }
        }
        return pointerId;
    }

    /**
     * True only if the point moved strictly more than 1 px on either axis: from (10, 10), the
     * point (11, 10.5) fails and (11.2, 10) passes.
     */
    public final boolean isBeyondThreshold(float x, float y) {
        return Math.abs(x - this.previousPoint.x) > 1.0 || Math.abs(y - this.previousPoint.y) > 1.0;
    }

    /**
     * Shifts the stored raw position and time into the prev fields, then stores this event's raw
     * screen coordinates and the wall-clock time, so the record spans the last two recorded
     * events.
     */
    public static void recordSample(MotionEventHelper.TrackedPoints trackedPoints, MotionEvent motionEvent) {
        trackedPoints.prevX = trackedPoints.rawX;
        float rawX = motionEvent.getRawX();
        trackedPoints.rawX = rawX;
        trackedPoints.prevY = trackedPoints.rawY;
        float rawY = motionEvent.getRawY();
        trackedPoints.rawY = rawY;
        trackedPoints.prevTime = trackedPoints.rawTime;
        trackedPoints.rawTime = System.currentTimeMillis();
    }

    /**
     * Returns false only after cancelling, when the event has neither a usable stylus nor a finger
     * pointer; in every other case it returns true, and the interaction callbacks pass that value
     * back.
     */
    public final boolean processTouchPoint2(TouchInteractionHandler touchInteractionHandler) {
        MotionEvent lastEvent = touchInteractionHandler.getLastEvent();
        int actionMasked = lastEvent.getActionMasked();
        // Tool types are MotionEvent's: stylus 2 and eraser 4 are checked first, and a mouse (3)
        // counts only with the primary button pressed or on ACTION_UP.
        this.stylusPointerId = findPointerByToolType(lastEvent, 2, 4);
        if (this.stylusPointerId == -1) {
            int findPointerByToolType = findPointerByToolType(lastEvent, 3);
            if (findPointerByToolType != -1 && (lastEvent.isButtonPressed(1) || lastEvent.getAction() == 1)) {
                this.stylusPointerId = findPointerByToolType;
            }
        }
        // toolType is 0 when no stylus-like pointer was found.
        this.toolType = this.stylusPointerId != -1 ? lastEvent.getToolType(this.stylusPointerId) : 0;
        this.touchPointerId = findPointerByToolType(lastEvent, 1);
        // A finger that MotionEventHelper.isMouseOrTouchpadSource reports as coming from a mouse
        // or touchpad is not treated as touch.
        if (this.touchPointerId != -1 && MotionEventHelper.isMouseOrTouchpadSource(lastEvent)) {
            this.touchPointerId = -1;
        }
        if (this.stylusPointerId == -1 && this.touchPointerId == -1) {
            cancelInteractionHandling();
            return false;
        }
        // These are the coordinates of the pointer that caused the action; the stylus branch uses
        // them directly.
        int actionIndex = lastEvent.getActionIndex();
        float x = lastEvent.getX(actionIndex);
        float y = lastEvent.getY(actionIndex);
        // Action codes are MotionEvent's: 0 down, 1 up, 2 move, 3 cancel, 5 pointer down, 6
        // pointer up.
        if (this.stylusPointerId != -1) {
            if (actionMasked == 0) {
                this.previousPoint.set(x, y);
                this.startPoint.fillFromEvent(lastEvent, actionIndex);
                this.currentPoint.fillFromEvent(lastEvent, actionIndex);
                this.listener.onStrokeStarted(this);
            } else if (actionMasked == 1) {
                this.previousPoint.set(x, y);
                this.currentPoint.fillFromEvent(lastEvent, actionIndex);
                this.listener.onStrokeUpdated(this);
            } else if (actionMasked == 2) {
                if (isBeyondThreshold(x, y)) {
                    this.previousPoint.set(x, y);
                    this.currentPoint.fillFromEvent(lastEvent, actionIndex);
                    this.listener.onStrokeMoved(this);
                }
            } else if (actionMasked == 3) {
                // A cancel while the primary (1) or secondary (2) button is held ends the stroke
                // as an update instead; previousPoint moves 0.05 px on each axis, and the current
                // point takes those moved values.
                if (lastEvent.getButtonState() != 1 && lastEvent.getButtonState() != 2) {
                    this.listener.onStrokeCancelled();
                } else {
                    this.currentPoint.fillFromEvent(lastEvent, actionIndex);
                    MotionSample motionSample = this.currentPoint;
                    PointF previous = this.previousPoint;
                    motionSample.x = previous.x += 0.05f;
                    motionSample.y = previous.y += 0.05f;
                    this.listener.onStrokeUpdated(this);
                }
            } else if (actionMasked == 5) {
                // A second pointer landing during a stylus stroke cancels it.
                cancelInteractionHandling();
            }
        } else if (!this.suspended) {
            if (actionMasked == 0) {
                // A touch at the point where an eraser hover just ended is not taken as a stroke.
                // The hover point holds MotionSample's tool codes, where the eraser is 3.
                float deltaX = this.hoverPoint.x - x;
                float deltaY = this.hoverPoint.y - y;
                if (this.hoverPoint.toolType == 3 && this.touchPointerId != -1 && deltaY * deltaY + deltaX * deltaX < 1.0f) {
                    cancelInteractionHandling();
                    return false;
                }
                // Each finger down starts with no picked, stroke or previous pointer.
                this.strokePointerId = -1;
                this.activePointerId = -1;
                this.previousPointerId = -1;
                // If this is within 1 s of a second finger landing and inside boundingRect, the
                // down is ignored and no stroke starts.
                if (System.currentTimeMillis() - this.lastSpeedReadTime > 1000L
                        || !this.boundingRect.contains(x, y)) {
                    recordSample(this.previousSample, lastEvent);
                    float current;
                    float previous;
                    if (this.isPortraitAxis) {
                        current = this.previousSample.rawY;
                        previous = this.previousSample.prevY;
                    } else {
                        current = this.previousSample.rawX;
                        previous = this.previousSample.prevX;
                    }
                    // The speed test runs only when the new sample is not behind the previous one
                    // along the axis; in portrait with axisSign 1, that means rawY did not
                    // decrease.
                    if (!(current * this.axisSign < previous * this.axisSign)) {
                        // A fast movement since the previous sample does not start a stroke.
                        MotionEventHelper.TrackedPoints sample = this.previousSample;
                        boolean fastMove;
                        if (sample.rawTime != -1L) {
                            // Speed is raw distance over elapsed seconds: 50 px in 4 ms is 12,500
                            // px/s, above the 10,000 limit at resolutionScale 1. With 0 ms
                            // elapsed, any distance gives infinity and counts as fast, while zero
                            // distance gives NaN and does not.
                            double seconds = (sample.rawTime - sample.prevTime) / 1000.0;
                            double squaredX = Math.pow(sample.rawX - sample.prevX, 2.0);
                            fastMove = Math.sqrt(Math.pow(sample.rawY - sample.prevY, 2.0) + squaredX) / seconds
                                    > this.resolutionScale * 10000.0f;
                        } else {
                            fastMove = false;
                        }
                        if (fastMove) {
                            // Returns true without starting a stroke; activePointerId is -1 at
                            // this point, the same value the final assignment would store.
                            this.previousPointerId = this.activePointerId;
                            return true;
                        }
                    }
                    // The stroke starts from the picked pointer's own coordinates, not from the
                    // action pointer's.
                    this.activePointerId = choosePointerId(lastEvent, touchInteractionHandler);
                    int findPointerIndex6 = lastEvent.findPointerIndex(this.activePointerId);
                    if (findPointerIndex6 == -1) {
                        StringBuilder message = new StringBuilder("processTouchPoint() ");
                        message.append(MotionEventHelper.actionToString(actionMasked));
                        message.append(" pointer not in event ");
                        message.append(this.activePointerId);
                        Log.w("WritingTouchHandler", message.toString());
                    } else {
                        this.strokePointerId = this.activePointerId;
                        this.touchStrokeActive = true;
                        float x15 = lastEvent.getX(findPointerIndex6);
                        float y15 = lastEvent.getY(findPointerIndex6);
                        this.previousPoint.set(x15, y15);
                        this.startPoint.fillFromEvent(lastEvent, findPointerIndex6);
                        this.currentPoint.fillFromEvent(lastEvent, findPointerIndex6);
                        this.listener.onStrokeStarted(this);
                    }
                }
            } else if (actionMasked == 1) {
                // A lift ends the stroke at activePointerId's location; onStrokeUpdated is still
                // called when that pointer is missing and the point was not refreshed.
                if (this.touchStrokeActive && this.activePointerId != -1) {
                    this.touchStrokeActive = false;
                    recordSample(this.previousSample, lastEvent);
                    int findPointerIndex5 = lastEvent.findPointerIndex(this.activePointerId);
                    if (findPointerIndex5 != -1) {
                        float x14 = lastEvent.getX(findPointerIndex5);
                        float y14 = lastEvent.getY(findPointerIndex5);
                        this.previousPoint.set(x14, y14);
                        this.currentPoint.fillFromEvent(lastEvent, findPointerIndex5);
                    } else {
                        StringBuilder message = new StringBuilder("processTouchPoint() ");
                        message.append(MotionEventHelper.actionToString(actionMasked));
                        message.append(" pointer not in event ");
                        message.append(this.activePointerId);
                        Log.w("WritingTouchHandler", message.toString());
                    }
                    this.listener.onStrokeUpdated(this);
                }
            } else if (actionMasked == 2) {
                // Moves follow strokePointerId, the pointer fixed at finger down.
                if (this.touchStrokeActive && this.strokePointerId != -1) {
                    int findPointerIndex4 = lastEvent.findPointerIndex(this.strokePointerId);
                    // If that pointer left the event, the stroke is cancelled and later moves are
                    // skipped until the next down.
                    if (findPointerIndex4 == -1) {
                        Log.w("WritingTouchHandler", "processTouchPoint() activePointerId is unexpectedly no longer active, cancel the stroke");
                        this.strokePointerId = -1;
                        this.listener.onStrokeCancelled();
                    } else {
                        float x13 = lastEvent.getX(findPointerIndex4);
                        float y13 = lastEvent.getY(findPointerIndex4);
                        if (isBeyondThreshold(x13, y13)) {
                            this.previousPoint.set(x13, y13);
                            this.currentPoint.fillFromEvent(lastEvent, findPointerIndex4);
                            this.listener.onStrokeMoved(this);
                        }
                    }
                }
            } else if (actionMasked == 3) {
                // A cancel always reaches the listener, even when no finger stroke is active.
                this.listener.onStrokeCancelled();
            } else if (actionMasked == 5) {
                // A second finger landing drops the first finger's stroke, as in the stylus branch:
                // two fingers zoom, pan or tap, and draw nothing. The rect is centred on the finger
                // that landed, so a finger down there within 1 s (a double tap's next tap) is dropped.
                this.boundingRect.offsetTo(lastEvent.getX(lastEvent.getActionIndex()) - (this.resolutionScale * 300.0f), lastEvent.getY(lastEvent.getActionIndex()) - (this.resolutionScale * 300.0f));
                this.lastSpeedReadTime = System.currentTimeMillis();
                cancelInteractionHandling();
            } else if (actionMasked == 6) {
                // The pointer is picked again; if the pick changed while stroking, the stroke ends
                // at the previously picked pointer's location.
                this.activePointerId = choosePointerId(lastEvent, touchInteractionHandler);
                if (this.previousPointerId != this.activePointerId && this.touchStrokeActive) {
                    this.touchStrokeActive = false;
                    this.strokePointerId = -1;
                    recordSample(this.previousSample, lastEvent);
                    int findPointerIndex = lastEvent.findPointerIndex(this.previousPointerId);
                    if (findPointerIndex != -1) {
                        float x11 = lastEvent.getX(findPointerIndex);
                        float y11 = lastEvent.getY(findPointerIndex);
                        this.previousPoint.set(x11, y11);
                        this.currentPoint.fillFromEvent(lastEvent, findPointerIndex);
                    } else {
                        StringBuilder message = new StringBuilder("processTouchPoint() ");
                        message.append(MotionEventHelper.actionToString(actionMasked));
                        message.append(" pointer not in event ");
                        message.append(this.previousPointerId);
                        Log.w("WritingTouchHandler", message.toString());
                    }
                    this.listener.onStrokeUpdated(this);
                }
            }
        }
        // Stored for the pointer-up comparison on the next event.
        this.previousPointerId = this.activePointerId;
        return true;
    }

    /**
     * Returns the index, not the id, of the first pointer whose tool type matches any argument, or
     * -1. Pointer order wins over argument order, so for pointers [finger, eraser] and types (2,
     * 4) the result is 1.
     */
    public static int findPointerByToolType(MotionEvent motionEvent, int... toolTypes) {
        int result = -1;
        for (int pointerIndex = 0; pointerIndex < motionEvent.getPointerCount(); pointerIndex++) {
            int typeIndex = 0;
            while (true) {
                if (typeIndex >= toolTypes.length) {
                    break;
                } else if (motionEvent.getToolType(pointerIndex) == toolTypes[typeIndex]) {
                    result = pointerIndex;
                    break;
                } else {
                    typeIndex++;
                }
            }
            if (result != -1) {
                break;
            }
        }
        return result;
    }

    @Override
    public final void cancelInteractionHandling() {
        if (isInInteraction()) {
            this.listener.onStrokeCancelled();
            setInInteraction(false);
        }
    }

    @Override
    public final void onGestureEvent(GestureHandler.GestureType gestureType, int flags, long eventTime, boolean state) {
        if (GestureHandler.isGestureHandled(gestureType, flags)) {
            cancelInteractionHandling();
        }
    }

    @Override
    public final boolean onHover(MotionEvent motionEvent) {
        motionEvent.getEventTime();
        return false;
    }

    @Override
    public final boolean onHoverEnter(MotionEvent motionEvent) {
        motionEvent.getEventTime();
        return false;
    }

    /**
     * Keeps the hover-exit sample that the finger-down eraser check compares against.
     */
    @Override
    public final boolean onHoverExit(MotionEvent motionEvent) {
        this.hoverPoint.fillFromEvent(motionEvent, motionEvent.getActionIndex());
        return false;
    }

    @Override
    public final boolean onMouseSecondaryButtonClick(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final boolean onPrimaryButtonClick(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final boolean onSecondaryButtonClick(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final boolean onTouchInteraction(TouchInteractionHandler touchInteractionHandler) {
        return processTouchPoint2(touchInteractionHandler);
    }

    @Override
    public final boolean onTouchInteractionEnd(TouchInteractionHandler touchInteractionHandler) {
        return processTouchPoint2(touchInteractionHandler);
    }

    @Override
    public final boolean onTouchInteractionStart(TouchInteractionHandler touchInteractionHandler) {
        this.isPortraitAxis = true;
        this.axisSign = 1;
        return processTouchPoint2(touchInteractionHandler);
    }
}
