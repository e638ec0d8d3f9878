/*
 * Groups the listener interfaces that the package's gesture handlers report to, in a holder class
 * that cannot be instantiated. Each interface extends GestureListener and so inherits its
 * defaults: detection is allowed on every event, and an interruption does nothing. An implementer
 * supplies only the callbacks declared here, and each callback is passed the handler that reports
 * it.
 */
package com.renreria.bamboopapertab.gesture;

/**
 * The listener types of the gesture handlers of this package.
 */
public final class GestureListeners {

    /**
     * Private and empty, so other classes cannot create this holder; it only namespaces the nested
     * interfaces.
     */
    private GestureListeners() {
    }

    /**
     * Covers a BasicGestureHandler's taps, long presses and drags. Long presses and drags each get
     * a start, a progress and an end callback.
     */
    public interface BasicGestureListener extends GestureListener {
        boolean onSingleTapUp(BasicGestureHandler handler);

        boolean onSingleTapConfirmed(BasicGestureHandler handler);

        boolean onDoubleTap(BasicGestureHandler handler);

        boolean onLongPressStart(BasicGestureHandler handler);

        boolean onLongPressProgress(BasicGestureHandler handler);

        boolean onLongPressEnd(BasicGestureHandler handler);

        boolean onDragStart(BasicGestureHandler handler);

        boolean onDrag(BasicGestureHandler handler);

        boolean onDragEnd(BasicGestureHandler handler);
    }

    public interface PanGestureListener extends GestureListener {
        boolean onPanStart(PanGestureHandler handler);

        boolean onPan(PanGestureHandler handler);

        boolean onPanEnd(PanGestureHandler handler);
    }

    /**
     * Besides the start, update and end of a scale, it reports the end of the whole interaction,
     * and pinch and spread as separate callbacks.
     */
    public interface ScaleGestureListener extends GestureListener {
        boolean onScaleStart(ScaleGestureHandler handler);

        boolean onScale(ScaleGestureHandler handler);

        boolean onScaleEnd(ScaleGestureHandler handler);

        boolean onScaleInteractionEnd(ScaleGestureHandler handler);

        boolean onPinch(ScaleGestureHandler handler);

        boolean onSpread(ScaleGestureHandler handler);
    }

    public interface StylusGestureListener extends GestureListener {
        boolean onTapAndClick(StylusGestureHandler handler);
    }

    public interface TwoFingerDoubleTapListener extends GestureListener {
        boolean willHandleTwoFingerDoubleTap(TwoFingerDoubleTapGestureHandler handler);

        boolean onTwoFingerDoubleTap(TwoFingerDoubleTapGestureHandler handler);

        boolean onTwoFingerLongPress(TwoFingerDoubleTapGestureHandler handler);
    }

    public interface TwoFingerGestureListener extends GestureListener {
        boolean onTwoFingerStart(TwoFingerGestureHandler handler);

        boolean onTwoFingerMove(TwoFingerGestureHandler handler);

        boolean onTwoFingerEnd(TwoFingerGestureHandler handler);
    }

    public interface MouseAndTrackpadScrollGestureListener extends GestureListener {
        boolean onScrollStart(MouseAndTrackpadScrollGestureHandler handler);

        boolean onScroll(MouseAndTrackpadScrollGestureHandler handler);

        boolean onScrollEnd(MouseAndTrackpadScrollGestureHandler handler);
    }
}
