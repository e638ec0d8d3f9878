package com.renreria.bamboopapertab.gesture;

import com.renreria.bamboopapertab.gesture.region.IRegion;

/**
 * Restricts handlers to screen regions and tool types. T is the key passed by the caller.
 * FilteredGestureListener passes itself.
 */
public interface GestureFilter<T> {

    /**
     * Checks if the incoming MotionEvent, given its pointer location and tool type,
     * is allowed to be handled by the given handler
     *
     * @param x X coordinate of incoming MotionEvent
     * @param y Y coordinate of incoming MotionEvent
     * @param pointerToolType pointer tool type of incoming MotionEvent
     * @return {@code true} if incoming MotionEvent is allowed to be processed
     */
    boolean isHandlingAllowed(T handler, float x, float y, int pointerToolType);

    /**
     * Maps a screen region to a gesture handler allowing it to accept only incoming events
     * produced by provided tool types
     *
     * @param region region to be mapped to the given handler
     * @param toolTypes array of MotionEvent tool types which are allowed to be processed
     */
    void map(T handler, IRegion region, int... toolTypes);

    /**
     * Counterpart of map for the same handler, region and tool types.
     */
    boolean remove(T handler, IRegion region, int... toolTypes);

    void clear();
}
