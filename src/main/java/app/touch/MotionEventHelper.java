/*
 * Static helpers for reading MotionEvents: naming action codes for logs, detecting mouse or
 * touchpad input, and clamping a point into a rectangle in place. A small holder type keeps
 * previous and raw coordinates with their timestamps.
 */
package app.touch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.InputDevice;
import android.view.MotionEvent;

public final class MotionEventHelper
{
    static public String actionToString(int action)
    {
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            case MotionEvent.ACTION_HOVER_MOVE:
                return "ACTION_HOVER_MOVE";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_HOVER_EXIT:
                return "ACTION_HOVER_EXIT";
            case MotionEvent.ACTION_HOVER_ENTER:
                return "ACTION_HOVER_ENTER";
            case MotionEvent.ACTION_OUTSIDE:
                return "ACTION_OUTSIDE";
            case MotionEvent.ACTION_CANCEL:
                return "ACTION_CANCEL";
            case MotionEvent.ACTION_SCROLL:
                return "ACTION_SCROLL";

            default:
            break;
        }
        // Pointer actions pack the pointer index into bits 8 to 15; for example, 0x0105 gives
        // index 1 and masked action 5, which is ACTION_POINTER_DOWN, so the result is
        // ACTION_POINTER_DOWN(1).
        int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        switch(action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_POINTER_DOWN:
                return "ACTION_POINTER_DOWN(" + index + ")";
            case MotionEvent.ACTION_POINTER_UP:
                return "ACTION_POINTER_UP(" + index + ")";
            default:
                break;
        }
        // Anything else comes back as its decimal value, including a plain action that carries
        // index bits: 0x0102 matches neither switch and returns 258.
        return Integer.toString(action);
    }
    static public boolean isMouseOrTouchpadSource(MotionEvent ev)
    {
        // Return whether the event comes from a mouse or a touchpad
        int src = ev.getSource();
        // The whole flag value is compared because source constants include class bits shared with
        // other sources, so a check for any nonzero bit would also match those.
        if((src & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE)
            return true;
        if((src & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
            return true;

        // Falls back to the device, which covers events whose source lacks the mouse bits but that
        // come from a device able to act as a mouse.
        InputDevice device = ev.getDevice();
        if(device != null && device.supportsSource(InputDevice.SOURCE_MOUSE))
            return true;

        return false;
    }
    static final public void clampToRect(PointF pos, RectF bounds)
    {
        // RectF.contains excludes the right and bottom edges, so a point on them passes the checks
        // below unchanged. Example: with bounds (0, 0, 100, 50), pos (120, -5) becomes (100, 0).
        if(bounds.contains(pos.x, pos.y))
            return;
        if(pos.x > bounds.right)
            pos.x = bounds.right;
        else if(pos.x < bounds.left)
            pos.x = bounds.left;
        if(pos.y > bounds.bottom)
            pos.y = bounds.bottom;
        else if(pos.y < bounds.top)
            pos.y = bounds.top;
    }
    /**
     * An instance initializer sets all six fields to -1 before any constructor body runs.
     */
    static public final class TrackedPoints
    {
        public float prevX;
        public float prevY;
        public long prevTime;
        public float rawX;
        public float rawY;
        public long rawTime;
        {
            prevY = -1;
            prevX = -1;
            prevTime = -1;
            rawX = -1;
            rawY = -1;
            rawTime = -1;
        }
    }
}
