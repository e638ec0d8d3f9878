/*
 * Checks how a GestureManager holding a one-finger BasicGestureHandler and a
 * TwoFingerGestureHandler, registered in that order, shares one touch sequence between them. The
 * test builds events by hand and feeds them through the manager: one finger down, a second finger
 * down, a move, the second finger up, then the first finger up. Listeners that only count their
 * callbacks record what each handler saw. The test expects exactly one two-finger start, one
 * two-finger end, and one interruption of the one-finger gesture.
 */
package com.renreria.bamboopapertab.gesture;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two-finger gestures on the drawing surface: they take the touch from one-finger ones. */
@RunWith(RobolectricTestRunner.class)
public class TwoFingerGestureTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Counts each two-finger callback; moves is counted but never asserted.
     */
    private static final class TwoFingers implements GestureListeners.TwoFingerGestureListener {
        int starts, moves, ends;

        @Override
        public boolean onTwoFingerStart(TwoFingerGestureHandler handler) {
            starts++;
            return true;
        }

        @Override
        public boolean onTwoFingerMove(TwoFingerGestureHandler handler) {
            moves++;
            return true;
        }

        @Override
        public boolean onTwoFingerEnd(TwoFingerGestureHandler handler) {
            ends++;
            return true;
        }
    }

    /**
     * Counts how often the one-finger gesture is cut off.
     */
    private static final class OneFinger extends BasicGestureListenerAdapter {
        int interrupted;

        @Override
        public boolean onGestureDetectionTriggered(MotionEvent event) {
            return true; // the adapter keeps its handler out unless detection is allowed
        }

        @Override
        public void onGestureInterrupted() {
            interrupted++;
        }
    }

    /**
     * Builds a finger event from flat x,y pairs: pointer i takes id i and position xy[2i],
     * xy[2i+1], so (100, 100, 200, 200) gives pointers 0 and 1; an odd trailing value is dropped
     * by the integer division.
     */
    private static MotionEvent event(long down, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        // Every event shares the same down time and is stamped 10 ms after it.
        return MotionEvent.obtain(down, down + 10, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void secondFingerStartsTheTwoFingerGestureAndInterruptsTheOneFingerOne() {
        TwoFingers twoFingers = new TwoFingers();
        OneFinger oneFinger = new OneFinger();
        GestureManager manager = new GestureManager();
        manager.registerGestureHandler(new BasicGestureHandler(oneFinger, context, 1));
        manager.registerGestureHandler(new TwoFingerGestureHandler(twoFingers, context, 2));
        long down = SystemClock.uptimeMillis();

        manager.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 is shifted into the action's index bits, marking the second finger as
        // the one going down.
        manager.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
        // The fingers spread apart: pointer 0 goes from (100, 100) to (90, 90) and pointer 1 from
        // (200, 200) to (260, 260).
        manager.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 90, 90, 260, 260));
        manager.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 90, 260, 260));
        manager.onTouchEvent(event(down, MotionEvent.ACTION_UP, 90, 90));

        assertEquals(1, twoFingers.starts);
        assertEquals(1, oneFinger.interrupted);
        assertEquals(1, twoFingers.ends);
    }
}
