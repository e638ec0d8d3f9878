/*
 * Callbacks through which StrokeGestureHandler reports a stroke's start, moves, updates and
 * cancellation, passing itself so the listener can read its public points.
 */
package app.drawing;

import com.renreria.bamboopapertab.gesture.GestureListener;

public interface StrokeListener extends GestureListener {
    void onStrokeCancelled();

    void onStrokeMoved(StrokeGestureHandler strokeGestureHandler);

    void onStrokeStarted(StrokeGestureHandler strokeGestureHandler);

    void onStrokeUpdated(StrokeGestureHandler strokeGestureHandler);
}
