/*
 * Holds one pointer's position, pressure, orientation, tilt and tool type, plus arrays of batched
 * historical samples, and recycles instances through a shared pool. fillFromEvent captures a
 * pointer from a MotionEvent, and copyTransformed makes a pooled copy with positions mapped
 * through a Matrix and orientations adjusted for quarter-turn rotations. Instances come from
 * obtain and go back through recycle, which resets every field and pushes the object onto a
 * lock-guarded linked list capped at 50 entries. History arrays are filled only for stylus
 * pointers, and the time, orientation and tilt histories only when the device reports a tilt
 * range.
 */
package app.touch;

import android.graphics.Matrix;
import android.view.InputDevice;
import android.view.MotionEvent;

public final class MotionSample
{
    // Tool types as stored in toolType
    private static final int TOOL_TYPE_FINGER = 1;
    private static final int TOOL_TYPE_STYLUS = 2;
    private static final int TOOL_TYPE_ERASER = 3;
    private static final int TOOL_TYPE_MOUSE = 4;
    private static final int TOOL_TYPE_UNKNOWN = 5;
    public float x;
    public float y;
    public long eventTime;
    /**
     * The current sample's pressure is kept as the event reports it, while historyPressure holds
     * values scaled to 0 to 2047.
     */
    public float pressure;
    public float orientation;
    public float tilt;
    public int toolType;
    /**
     * True only when the source device has a tilt axis whose range spans more than one value; it
     * also decides whether the time, orientation and tilt histories are filled.
     */
    public boolean hasTilt;
    /**
     * Length of each non-null history array, as set by fillFromEvent and copyTransformed.
     */
    public int historySize;
    public long[] historyEventTime;
    public float[] historyX;
    public float[] historyY;
    public float[] historyPressure;
    public float[] historyOrientation;
    public float[] historyTilt;
    public MotionSample()
    {
        reset();
    }
    /**
     * For a rotation by θ, the first matrix row holds cos θ and -sin θ, so the negated atan2 gives
     * θ, rounded to whole degrees. On a quarter turn the orientation moves by π/2 toward zero: 0.5
     * rad becomes -1.0708, -0.5 becomes 1.0708, and 0 stays 0 because signum(0) is 0. A null
     * matrix or any other angle returns the input unchanged.
     */
    public static float transformOrientation(Matrix m, float orientation)
    {
        int deg = 0;
        if(m != null)
        {
            float[] values = new float[9];
            m.getValues(values);
            // Rotation angle of the transformation in degrees.
            deg = (int)Math.round(Math.toDegrees((float)-Math.atan2(values[1], values[0]))) % 360;
        }
        switch(deg)
        {
            case -90:
            case 90:
            case 270:
                orientation = -(Math.signum(orientation) * (float)(Math.PI / 2.0) - orientation);
                break;
        }
        return orientation;
    }
    /**
     * Free list of recycled instances linked through nextInPool; obtain and recycle read and
     * change sPool and sPoolSize only while holding sPoolLock.
     */
    static public final Object sPoolLock = new Object();
    static public MotionSample sPool;
    static public int sPoolSize;
    static private final int MAX_POOL_SIZE = 50;
    public MotionSample nextInPool;
    static public MotionSample copyTransformed(MotionSample s, Matrix matrix)
    {
        int i;
        // The copy comes from the pool, so returning it through recycle is up to the caller.
        MotionSample copy = obtain();
        if(matrix != null && !matrix.isIdentity())
        {
            float p[] = {s.x, s.y};
            matrix.mapPoints(p);
            copy.x = p[0];
            copy.y = p[1];
        }
        else
        {
            copy.x = s.x;
            copy.y = s.y;
        }
        copy.eventTime = s.eventTime;
        copy.pressure = s.pressure;
        copy.orientation = transformOrientation(matrix, s.orientation);
        copy.tilt = s.tilt;
        copy.toolType = s.toolType;
        copy.hasTilt = s.hasTilt;
        // Each history array gets a fresh array holding the first historySize entries, so the copy
        // shares no array with s.
        copy.historySize = s.historySize;
        if(s.historyPressure != null)
        {
            copy.historyPressure = new float[s.historySize];
            System.arraycopy(s.historyPressure, 0, copy.historyPressure, 0, s.historySize);
        }
        else
            copy.historyPressure = null;
        // Event times are copied only with hasTilt, which matches fillFromEvent recording them
        // only for devices that report tilt.
        if(s.hasTilt && s.historyEventTime != null)
        {
            copy.historyEventTime = new long[s.historySize];
            System.arraycopy(s.historyEventTime, 0, copy.historyEventTime, 0, s.historySize);
        }
        else
            copy.historyEventTime = null;
        if(s.hasTilt && s.historyOrientation != null)
        {
            copy.historyOrientation = new float[s.historySize];
            for(i = 0; i < s.historySize; ++i)
                copy.historyOrientation[i] = transformOrientation(matrix, s.historyOrientation[i]);
        }
        else
            copy.historyOrientation = null;

        if(s.hasTilt && s.historyTilt != null)
        {
            copy.historyTilt = new float[s.historySize];
            System.arraycopy(s.historyTilt, 0, copy.historyTilt, 0, s.historySize);
        }
        else
            copy.historyTilt = null;
        if(s.historyX != null && s.historyY != null)
        {
            int j;
            // Points are interleaved so that one mapPoints call maps the whole history: with
            // historySize 2, p is [x0, y0, x1, y1].
            float p[] = new float[s.historySize * 2];
            for(i = 0, j = 0; i < s.historySize; ++i, j += 2)
            {
                p[j + 0] = s.historyX[i];
                p[j + 1] = s.historyY[i];
            }
            if(matrix != null && !matrix.isIdentity())
                matrix.mapPoints(p);
            copy.historyX = new float[s.historySize];
            copy.historyY = new float[s.historySize];
            for(i = 0, j = 0; i < s.historySize; ++i, j += 2)
            {
                copy.historyX[i] = p[j + 0];
                copy.historyY[i] = p[j + 1];
            }
        }
        else
        {
            copy.historyX = null;
            copy.historyY = null;
        }
        return copy;
    }
    static public MotionSample obtain()
    {
        // Pops the head of the free list and clears its link, so the returned instance holds no
        // reference into the list; an empty pool means a new instance is allocated outside the
        // lock.
        synchronized(sPoolLock)
        {
            MotionSample m = sPool;
            if(m != null)
            {
                sPool = m.nextInPool;
                m.nextInPool = null;
                --sPoolSize;
                return m;
            }
        }
        return new MotionSample();
    }
    /**
     * Resets first, which drops all array references, then pushes onto the list; once 50 instances
     * are pooled, further ones are left for the garbage collector.
     */
    public final void recycle()
    {
        reset();
        synchronized(sPoolLock)
        {
            if(sPoolSize < MAX_POOL_SIZE)
            {
                nextInPool = sPool;
                sPool = this;
                ++sPoolSize;
            }
        }
    }
    public final void reset()
    {
        x = -1;
        y = -1;
        eventTime = 0;
        pressure = -1;
        orientation = 0;
        tilt = 0;
        hasTilt = false;
        toolType = TOOL_TYPE_UNKNOWN;
        historySize = 0;
        historyEventTime = null;
        historyX = null;
        historyY = null;

        historyPressure = null;
        historyOrientation = null;
        historyTilt = null;
    }
    /**
     * pointerIndex must be a valid pointer index for ev. Platform tool types map to this class's
     * own codes, and any other type becomes TOOL_TYPE_UNKNOWN.
     */
    public final void fillFromEvent(MotionEvent ev, int pointerIndex)
    {
        x = ev.getX(pointerIndex);
        y = ev.getY(pointerIndex);
        eventTime = ev.getEventTime();
        pressure = ev.getPressure(pointerIndex);
        orientation = ev.getOrientation(pointerIndex);
        tilt = ev.getAxisValue(MotionEvent.AXIS_TILT, pointerIndex);
        switch(ev.getToolType(pointerIndex))
        {
            case MotionEvent.TOOL_TYPE_FINGER:
                toolType = TOOL_TYPE_FINGER;
                break;
            case MotionEvent.TOOL_TYPE_STYLUS:
                toolType = TOOL_TYPE_STYLUS;
                break;
            case MotionEvent.TOOL_TYPE_MOUSE:
                toolType = TOOL_TYPE_MOUSE;
                break;
            case MotionEvent.TOOL_TYPE_ERASER:
                toolType = TOOL_TYPE_ERASER;
                break;
            default:
                toolType = TOOL_TYPE_UNKNOWN;
                break;
        }
        InputDevice input_device = ev.getDevice();
        InputDevice.MotionRange tilt_range;
        // A missing device, a missing tilt range, or a range with equal min and max all give
        // false.
        hasTilt = input_device != null && (tilt_range = input_device.getMotionRange(MotionEvent.AXIS_TILT)) != null && tilt_range.getMin() != tilt_range.getMax();

        // Other tools leave the history fields as they were, which after reset or obtain means
        // historySize 0 and null arrays.
        if(toolType == TOOL_TYPE_STYLUS)
        {
            int i;
            int max_historical_items = ev.getHistorySize();
            historySize = max_historical_items;
            historyX = new float[max_historical_items];
            historyY = new float[max_historical_items];

            historyPressure = new float[max_historical_items];
            if(hasTilt)
            {
                historyEventTime = new long[max_historical_items];
                historyOrientation = new float[max_historical_items];
                historyTilt = new float[max_historical_items];
            }
            else
            {
                historyEventTime = null;
                historyOrientation = null;
                historyTilt = null;
            }
            for(i = 0; i < max_historical_items; ++i)
            {
                historyX[i] = ev.getHistoricalX(pointerIndex, i);
                historyY[i] = ev.getHistoricalY(pointerIndex, i);
                float p_pressure = ev.getHistoricalPressure(pointerIndex, i);
                // Scale pressure from [0, 1] to [0, 2047]
                historyPressure[i] = (Math.min(1.0f, p_pressure) - 0.0f) * 2047.0f / 1.0f + 0.0f;
                if(hasTilt)
                {
                    // The historical event time takes no pointer index because all pointers in a
                    // batch share one timestamp.
                    historyEventTime[i] = ev.getHistoricalEventTime(i);
                    historyOrientation[i] = ev.getHistoricalOrientation(pointerIndex, i);
                    historyTilt[i] = ev.getHistoricalAxisValue(MotionEvent.AXIS_TILT, pointerIndex, i);
                }
            }
        }
    }
    /**
     * Inverse of the mapping in fillFromEvent; toString uses it to get the platform name of the
     * tool type.
     */
    private static int toPlatformToolType(int type)
    {
        switch(type)
        {
            case TOOL_TYPE_FINGER:
                return MotionEvent.TOOL_TYPE_FINGER;
            case TOOL_TYPE_STYLUS:
                return MotionEvent.TOOL_TYPE_STYLUS;
            case TOOL_TYPE_ERASER:
                return MotionEvent.TOOL_TYPE_ERASER;
            case TOOL_TYPE_MOUSE:
                return MotionEvent.TOOL_TYPE_MOUSE;
            default:
                return MotionEvent.TOOL_TYPE_UNKNOWN;
        }
    }
    @Override
    public final String toString()
    {
        return "{" +
            "type:" + MotionEvent.toolTypeToString(toPlatformToolType(toolType)) +
            ", x: " + x +
            ", y: " + y +
            ", pressure: " + pressure +
            ", hasTilt: " + hasTilt +
            ", timestamp: " + eventTime +
            ", orientation: " + orientation +
            ", tilt: " + tilt +
            "}";
    }
}
