/*
 * Turns two-finger touch, mouse or trackpad scroll and arrow-key presses into scale and
 * translation on one View, keeping the zoomed view inside its laid-out bounds. A gesture begins
 * with onGestureDetectionTriggered, which records the layout rectangle and moves the pivots to the
 * top-left corner. onTwoFingerStart must then accept the gesture before onTwoFingerMove changes
 * the view, while onScrollStart and onScroll pan a view that is already zoomed. Every path ends in
 * setCurrentFocus, which combines startFocus, the current focus and currentScale into viewRect,
 * clamps it and writes the scale and translation. The inPanAndZoom and inScroll flags keep the two
 * gesture kinds apart and block key panning while either is set.
 */
package com.renreria.bamboopapertab.gesture;

import app.util.TooltipUtils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import input.KeyEventTracker;

/**
 * This class is handling the zoom and pan gestures on a view.
 */
public class ZoomAndPanGestureListener implements GestureListeners.TwoFingerGestureListener, GestureListeners.MouseAndTrackpadScrollGestureListener {
    private static final String TAG = "ZoomAndPanGL";
    private static final boolean DEBUG = false;
    private static final int TOUCH_SLOP_DP = 50;
    private static final int TRACK_PAD_TOUCH_SLOP = 10;
    private static final float TRACK_PAD_SCALE_STEP = 1.0f / 100.0f;
    private static final int KEY_TRANSLATION_STEP_DP = 10; // translation step of a key event
    private View view;
    /**
     * Layout bounds captured when a gesture or key pan starts, used as pan limits; setCurrentFocus
     * reads it, so one of those starts must run first.
     */
    private RectF originalRect;
    private RectF viewRect;
    private float minZoom;
    private float maxZoom;
    private long gestureDetectionTime;
    /**
     * -1 means no two-finger start has been seen since the last detection trigger.
     */
    private long firstTwoFingerStartTime;
    private boolean inPanAndZoom;
    private boolean inScroll;
    private float startScale;
    private float startSpan;
    private float initialSpan;
    private float currentScale;
    private float initialViewScale;
    private PointF currentPointer0 = new PointF();
    private PointF currentPointer1 = new PointF();
    private PointF initialPointer0;
    private PointF initialPointer1;
    /**
     * Focus recorded when a mode begins; later focus points are measured against it.
     */
    private PointF startFocus = new PointF();

    private KeyEventTracker keyEventTracker;
    private final float keyTranslationStep;
    private final float trackpadTouchSlop;
    private final float touchSlop;
    private boolean oneFingerMode;

    public ZoomAndPanGestureListener(View view, float minZoom, float maxZoom) {
        this.viewRect = new RectF();
        this.view = view;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        inScroll = false;
        inPanAndZoom = false;
        float density = view.getContext().getResources().getDisplayMetrics().density;
        // At density 2 the touch slop is 100 px, while the trackpad slop stays 10 px whatever the
        // density.
        touchSlop = TOUCH_SLOP_DP * density;
        trackpadTouchSlop = TRACK_PAD_TOUCH_SLOP;
        keyTranslationStep = KEY_TRANSLATION_STEP_DP * density;
        keyEventTracker = new KeyEventTracker();
    }

    private float constrainScale(float scale) {
        // With minZoom 1 and maxZoom 4, a scale of 5 becomes 4 and 0.5 becomes 1.
        return Math.max(minZoom, Math.min(maxZoom, scale));
    }

    private float getCurrentSpan() {
        return TooltipUtils.distance(currentPointer0, currentPointer1);
    }

    private boolean handleKeyActionDown(int keyCode) {
        keyEventTracker.onKeyDown(keyCode);
        float vX = view.getWidth() * 0.5f;
        float vY = view.getHeight() * 0.5f;
        // The step in pixels is scaled by the tracker's stepMultiplier for the key just pressed.
        float translationStepDirection = keyTranslationStep * keyEventTracker.stepMultiplier;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                vY += translationStepDirection;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                vX -= translationStepDirection;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                vY -= translationStepDirection;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                vX += translationStepDirection;
                break;
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
                vX += translationStepDirection;
                vY += translationStepDirection;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
                vX += translationStepDirection;
                vY -= translationStepDirection;
                break;
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
                vX -= translationStepDirection;
                vY += translationStepDirection;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                vX -= translationStepDirection;
                vY -= translationStepDirection;
                break;
            default:
                // Only the arrow keys pan; every other key goes on to the activity (Back among them).
                return false;
        }

        // The view is re-laid out around the centre, moved by the key's step.
        if (vX != startFocus.x || vY != startFocus.y) {
            // startFocus is compared before it is reset to the centre, so a press whose offset
            // point equals the previous focus is not consumed.
            resetOriginalRectAndViewPivots();
            startFocus.set(view.getWidth() * 0.5f, view.getHeight() * 0.5f);
            currentScale = view.getScaleX();
            PointF point = new PointF(vX, vY);
            TooltipUtils.mapPoint(point, view.getMatrix());
            setCurrentFocus(point);
            return true;
        } else {
            return false;
        }
    }

    private boolean handleKeyActionUp(int keyCode) {
        keyEventTracker.onKeyUp(keyCode);
        return false;
    }

    private void initOneFingerMode(float x, float y) {
        oneFingerMode = true;
        startFocus.set(x, y);
    }

    private void initScrollPanMode(float x, float y) {
        oneFingerMode = false;
        inScroll = true;
        startFocus.set(x, y);
    }

    private void initTwoFingerMode(TwoFingerGestureHandler detector) {
        oneFingerMode = false;
        setPoints(currentPointer0, currentPointer1, detector, null);
        PointF midPoint = new PointF();
        midPoint.x = (currentPointer1.x + currentPointer0.x) / 2.0f;
        midPoint.y = (currentPointer1.y + currentPointer0.y) / 2.0f;
        startFocus = midPoint;
        TooltipUtils.mapPoint(currentPointer0, view.getMatrix());
        TooltipUtils.mapPoint(currentPointer1, view.getMatrix());
        startSpan = getCurrentSpan();
        currentScale = view.getScaleX();
        startScale = currentScale;
    }

    private void resetOriginalRectAndViewPivots() {
        if (originalRect == null) {
            originalRect = new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        } else {
            originalRect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
        view.setPivotX(0.0f);
        view.setPivotY(0.0f);
    }

    private void restrainView() {
        float dx = 0.0f;
        float dy = 0.0f;
        // Left is tested before right, so a rectangle wider than originalRect is aligned to the
        // left edge; the same holds for top over bottom.
        if (viewRect.left < originalRect.left) {
            dx = originalRect.left - viewRect.left;
        } else if (viewRect.right > originalRect.right) {
            dx = originalRect.right - viewRect.right;
        }
        if (viewRect.top < originalRect.top) {
            dy = originalRect.top - viewRect.top;
        } else if (viewRect.bottom > originalRect.bottom) {
            dy = originalRect.bottom - viewRect.bottom;
        }
        viewRect.offsetTo(viewRect.left + dx, viewRect.top + dy);
    }

    private void setCurrentFocus(PointF point) {
        // With startFocus.x 500, point.x 600 and scale 2, left is 500 - 300 = 200, a 1000-wide
        // original gives right 700, and translationX becomes -400.
        viewRect.left = startFocus.x - (point.x / currentScale);
        viewRect.top = startFocus.y - (point.y / currentScale);
        viewRect.right = viewRect.left + (originalRect.width() / currentScale);
        viewRect.bottom = viewRect.top + (originalRect.height() / currentScale);
        restrainView();
        view.setScaleX(currentScale);
        view.setScaleY(currentScale);
        // Pivots were set to zero, so the translation alone places the scaled view's top-left
        // corner.
        view.setTranslationX(-viewRect.left * currentScale);
        view.setTranslationY(-viewRect.top * currentScale);
    }

    private void setPoints(PointF p0, PointF p1, TwoFingerGestureHandler detector, Matrix matrix) {
        p0.x = detector.getX0();
        p0.y = detector.getY0();
        p1.x = detector.getX1();
        p1.y = detector.getY1();
        if (matrix != null) {
            TooltipUtils.mapPoint(p0, matrix);
            TooltipUtils.mapPoint(p1, matrix);
        }
    }

    public boolean isInInteraction() {
        return inPanAndZoom || inScroll;
    }

    @Override
    public boolean onGestureDetectionTriggered(MotionEvent event) {
        resetOriginalRectAndViewPivots();
        initialPointer0 = null;
        initialPointer1 = null;
        gestureDetectionTime = event.getEventTime();
        // The -1 sentinel makes the next onTwoFingerStart record the initial pointers instead of
        // judging the gesture.
        firstTwoFingerStartTime = -1L;
        return true;
    }

    @Override
    public void onGestureInterrupted() {
        inScroll = false;
        inPanAndZoom = false;
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        // Keys pan only when no touch or scroll interaction is running and no modifier key is
        // held.
        if (!isInInteraction() && event.hasNoModifiers()) {
            int action = event.getAction();
            switch (action) {
                case KeyEvent.ACTION_DOWN:
                    return handleKeyActionDown(keyCode);
                case KeyEvent.ACTION_UP:
                    return handleKeyActionUp(keyCode);
            }
        }
        return false;
    }

    @Override
    public boolean onScroll(MouseAndTrackpadScrollGestureHandler detector) {
        if (inPanAndZoom) {
            inScroll = false;
            return false;
        }

        if (!inScroll) {
            return false;
        }

        PointF p = new PointF(detector.getCurrentX(), detector.getCurrentY());
        TooltipUtils.mapPoint(p, view.getMatrix());
        setCurrentFocus(p);
        return true;
    }

    @Override
    public boolean onScrollEnd(MouseAndTrackpadScrollGestureHandler detector) {
        inScroll = false;
        return true;
    }

    @Override
    public boolean onScrollStart(MouseAndTrackpadScrollGestureHandler detector) {
        // Scrolling pans only a zoomed view; at exactly scale 1 or during a two-finger gesture the
        // scroll is refused.
        if (Float.compare(view.getScaleX(), 1.0f) == 0 || inPanAndZoom) {
            return false;
        } else {
            inScroll = true;
            PointF currentFocus = new PointF(detector.getCurrentX(), detector.getCurrentY());
            initScrollPanMode(currentFocus.x, currentFocus.y);
            currentScale = view.getScaleX();
            return true;
        }
    }

    @Override
    public boolean onTwoFingerEnd(TwoFingerGestureHandler detector) {
        inPanAndZoom = false;
        return true;
    }

    @Override
    public boolean onTwoFingerMove(TwoFingerGestureHandler detector) {
        // When the detector switches between one and two pointers, this call only re-initialises
        // the mode, so the focus jump does not move the view.
        if (!inScroll && detector.isSinglePointerMode() != oneFingerMode) {
            if (detector.isSinglePointerMode()) {
                initOneFingerMode(detector.getFocusX(), detector.getFocusY());
            } else {
                initTwoFingerMode(detector);
            }
        } else {
            PointF p;

            if (inScroll || !detector.isSinglePointerMode()) {
                setPoints(currentPointer0, currentPointer1, detector, view.getMatrix());
                // Touch zoom is proportional: a startSpan of 200, a span of 300 and a startScale
                // of 1 give 1.5 before clamping.
                float multiplier = getCurrentSpan() / startSpan;
                if (detector.isMouseOrTouchpadEvent()) {
                    // Mouse and trackpad zoom changes by 1% per event, growing when the span
                    // exceeds startSpan and shrinking when the ratio is 1 or less.
                    currentScale = currentScale * (multiplier > 1.0f ? 1.0f + TRACK_PAD_SCALE_STEP : 1.0f - TRACK_PAD_SCALE_STEP);
                } else {
                    currentScale = startScale * multiplier;
                }
                currentScale = constrainScale(currentScale);
                p = new PointF();
                p.x = (currentPointer1.x + currentPointer0.x) / 2.0f;
                p.y = (currentPointer1.y + currentPointer0.y) / 2.0f;
            } else {
                p = new PointF(detector.getFocusX(), detector.getFocusY());
                TooltipUtils.mapPoint(p, view.getMatrix());
            }
            // During a scroll the scale is updated here, but the view is moved only by onScroll.
            if (!inScroll) {
                setCurrentFocus(p);
            }
        }
        return true;
    }

    @Override
    public boolean onTwoFingerStart(TwoFingerGestureHandler detector) {
        // The first call only records the starting pointers and span and declines, so acceptance
        // needs a later call.
        if (firstTwoFingerStartTime == -1L) {
            firstTwoFingerStartTime = detector.getCurrentEventTime();
            initialPointer0 = new PointF();
            initialPointer1 = new PointF();
            setPoints(initialPointer0, initialPointer1, detector, view.getMatrix());
            initialSpan = TooltipUtils.distance(initialPointer0, initialPointer1);
            return false;
        }

        // the second finger must come down soon after the gesture detection started
        if (firstTwoFingerStartTime - gestureDetectionTime > 100 || SystemClock.uptimeMillis() - gestureDetectionTime > 500) {
            return false;
        }

        setPoints(currentPointer0, currentPointer1, detector, view.getMatrix());

        float distance1 = TooltipUtils.distance(initialPointer0, currentPointer0);
        float distance2 = TooltipUtils.distance(initialPointer1, currentPointer1);

        // The touch slop grows with the current zoom, so at density 2 and scale 1.5 each finger
        // must move 150 px.
        float touchSlop = detector.isMouseOrTouchpadEvent() ? trackpadTouchSlop : this.touchSlop * view.getScaleX();
        if (detector.isMouseOrTouchpadEvent() && (distance1 < touchSlop) &&
                (distance2 < touchSlop)) {
            return false;
        }
        // For touch, both fingers must each pass the slop; the trackpad test above is already
        // covered by this one.
        if ((distance1 < touchSlop) || (distance2 < touchSlop)) {
            return false;
        }
        // Rejects movement where one finger travels more than twice as far as the other, for
        // example 300 px against 120 px.
        if (Math.max(distance1, distance2) / Math.min(distance1, distance2) > 2.0f) {
            return false;
        }
        float distance = Math.abs(initialSpan - TooltipUtils.distance(currentPointer0, currentPointer1));
        // At scale exactly 1, a span change below the slop means a pan with no zoom, which is
        // refused because an unzoomed view has nothing to pan.
        if ((view.getScaleX() == 1.0f) && (distance < touchSlop)) {
            return false;
        }
        // On acceptance the start pointers, span and scale are taken from this event, so zoom is
        // measured from here and not from the first touch.
        initTwoFingerMode(detector);
        initialViewScale = view.getScaleX();
        inPanAndZoom = true;
        return true;
    }
}
