/*
 * Keeps per-pointer state for up to five pointers across the stream of MotionEvents passed, in
 * order, to registerMotionEvent. Each pointer occupies a slot, and parallel arrays indexed by slot
 * hold its ID and its previous and current view-relative locations. The location, span and focus
 * getters use their argument directly as that slot index. Every event is also fed to a
 * VelocityTracker, and velocities in pixels per second are recomputed on move, up, pointer-up and
 * cancel. A stylus, eraser or mouse that starts the gesture is recorded with its tool type and
 * button flags, and a copy of the latest event is kept for listeners until recycle releases it.
 */
package com.renreria.bamboopapertab.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import java.util.Arrays;

/**
 * Gathers information of touch movement, down and up events.
 */
public class TouchInteractionHandler
{
    /**
     * Number of slots; once all are taken, further pointers get no slot and are not tracked.
     */
    private static final int TRACKED_POINTER_COUNT = 5;

    private static final String TAG = TouchInteractionHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Owned copy that is recycled before each replacement and in recycle.
     */
    private MotionEvent mLastEvent; //cached copy of the last input event
    /**
     * Created lazily by registerMotionEvent and released by recycle, so the velocity getters throw
     * NullPointerException until an event has been registered.
     */
    private VelocityTracker mVelocityTracker; // travels along effective motion points

    /**
     * Set by ACTION_DOWN, and by ACTION_POINTER_DOWN only when the pointer got a slot.
     */
    private int mLastPointerDownId;
    /**
     * Set on ACTION_POINTER_UP, ACTION_UP and ACTION_CANCEL.
     */
    private int mLastPointerUpId;
    private PointF mLastPointerDownLocation;
    private PointF mLastPointerUpLocation;
    /**
     * Indexed by slot; a slot whose ID is -1 is free and its entries here and in
     * mCurrentPointerLocations are null.
     */
    private PointF[] mPreviousPointerLocations = new PointF[TRACKED_POINTER_COUNT];
    private PointF[] mCurrentPointerLocations = new PointF[TRACKED_POINTER_COUNT];
    private int[] mActivePointerIds = new int[TRACKED_POINTER_COUNT];
    /**
     * Number of occupied slots; getActivePointerIds sizes its result with it.
     */
    private int mActivePointerCount;

    private PointF mLastMotionEventRawLocation;

    /**
     * Pointer ID of the stylus, eraser or mouse that put down the first pointer, or -1 when none
     * is tracked.
     */
    private int inputDeviceId;
    private int inputDeviceToolType;
    private boolean inputDevicePrimaryButtonPressed;
    private boolean inputDeviceSecondaryButtonPressed;

    public TouchInteractionHandler()
    {
        init();
    }

    /**
     * Resets only the counter, the device ID and the ID slots; the location arrays are left as
     * they are.
     */
    private void init()
    {
        mActivePointerCount = 0;
        inputDeviceId = -1;
        Arrays.fill(mActivePointerIds, -1);
    }

    /**
     * Releases the slot of every registered ID that the incoming event no longer contains, so a
     * pointer whose up was never seen does not hold its slot.
     */
    private void clearInactivePointers(MotionEvent event)
    {
        for (int i = 0; i < mActivePointerIds.length; i++)
        {
            int pointerId = mActivePointerIds[i];
            if (pointerId != -1)
            {
                // MotionEvent.findPointerIndex gives -1 when the ID is absent from this event.
                int index = event.findPointerIndex(pointerId);
                if (index == -1)
                {
                    mActivePointerIds[i] = -1;
                    mCurrentPointerLocations[i] = null;
                    mPreviousPointerLocations[i] = null;
                    mActivePointerCount--;
                }
            }
        }
    }

    /**
     * Returns the pointer's existing slot, or claims the lowest free slot and bumps the count, or
     * returns -1 when all five slots are taken.
     */
    private int registerActivePointer(int pointerId)
    {
        // Check if pointer is already present.
        int pointerIndex = findPointerIndex(pointerId);
        if (pointerIndex != -1)
        {
            return pointerIndex;
        }

        for (int i = 0; i < mActivePointerIds.length; i++)
        {
            if (mActivePointerIds[i] == -1)
            {
                mActivePointerIds[i] = pointerId;
                mActivePointerCount++;

                return i;
            }
        }

        return -1;
    }

    public int findPointerIndex(int pointerId)
    {
        // Without this guard a -1 argument would match the first free slot.
        if (pointerId == -1)
        {
            return -1;
        }

        for (int i = 0; i < mActivePointerIds.length; i++)
        {
            if (mActivePointerIds[i] == pointerId)
            {
                return i;
            }
        }

        return -1;
    }

    public int[] getActivePointerIds()
    {
        // Compacts occupied slots in slot order, e.g. slots [4, -1, 7, -1, -1] give [4, 7]; the
        // result length comes from mActivePointerCount.
        int pointerIds[] = new int[mActivePointerCount];
        for (int i = 0, slot = 0; slot < mActivePointerIds.length; slot++)
        {
            int id = mActivePointerIds[slot];
            if (id != -1)
            {
                pointerIds[i++] = id;
            }
        }
        return pointerIds;
    }

    /**
     * Current location on the { @link android.view.View} plane.
     */
    public PointF getCurrentPointerLocation(int pointerId)
    {
        // The argument indexes the slot array, so it must be 0 to 4; a free slot yields null.
        if (pointerId != -1)
        {
            return mCurrentPointerLocations[pointerId];
        }
        return null;
    }

    /**
     * Euclidean distance between the two slots' current points, e.g. spanX 3 and spanY 4 give 5.
     */
    public float getCurrentPointerSpan(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }

        float spanX = getCurrentPointerSpanX(firstPointerId, secondPointerId);
        float spanY = getCurrentPointerSpanY(firstPointerId, secondPointerId);
        return (float) Math.sqrt(spanX * spanX + spanY * spanY);
    }

    public float getCurrentPointerSpanX(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }

        // Signed, second minus first; throws NullPointerException if either slot is free.
        return mCurrentPointerLocations[secondPointerId].x - mCurrentPointerLocations[firstPointerId].x;
    }

    public float getCurrentPointerSpanY(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }

        return mCurrentPointerLocations[secondPointerId].y - mCurrentPointerLocations[firstPointerId].y;
    }

    public float getFocusX(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }
        // Midpoint on x, e.g. first at x=100 and second at x=300 give 100 + 200 * 0.5 = 200.
        return mCurrentPointerLocations[firstPointerId].x + getCurrentPointerSpanX(firstPointerId, secondPointerId) * 0.5f;
    }

    public float getFocusY(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }
        return mCurrentPointerLocations[firstPointerId].y + getCurrentPointerSpanY(firstPointerId, secondPointerId) * 0.5f;
    }

    public int getInputDevicePointerId()
    {
        return inputDeviceId;
    }

    public int getInputDeviceToolType()
    {
        return inputDeviceToolType;
    }

    public MotionEvent getLastEvent()
    {
        return mLastEvent;
    }

    public PointF getLastMotionEventRawLocation()
    {
        return mLastMotionEventRawLocation;
    }

    public int getLastPointerDownId()
    {
        return mLastPointerDownId;
    }

    /**
     * Last down {@link android.view.MotionEvent} location on the { @link android.view.View} plane.
     */
    public PointF getLastPointerDownLocation()
    {
        return mLastPointerDownLocation;
    }

    public int getLastPointerUpId()
    {
        return mLastPointerUpId;
    }

    /**
     * Last up {@link android.view.MotionEvent} location on the { @link android.view.View} plane.
     */
    public PointF getLastPointerUpLocation()
    {
        return mLastPointerUpLocation;
    }

    /**
     * @return velocity on x axes of the given pointer.
     * @see android.view.VelocityTracker#getXVelocity(int)
     */
    public float getLastPointerVelocityX(int pointerId)
    {
        // Unlike the slot getters, the argument goes to the VelocityTracker as a real pointer ID;
        // values are from the last computeCurrentVelocity call, in pixels per second.
        return mVelocityTracker.getXVelocity(pointerId);
    }

    /**
     * @return velocity on y axes of the given pointer.
     * @see android.view.VelocityTracker#getYVelocity(int)
     */
    public float getLastPointerVelocityY(int pointerId)
    {
        return mVelocityTracker.getYVelocity(pointerId);
    }

    /**
     * Number of touch or mouse pointers pressed on the { @link android.view.View}.
     */
    public int getPointerCount()
    {
        return mActivePointerCount;
    }

    /**
     * Positive when the pointers moved apart since the previous event, e.g. previous span 100 and
     * current 120 give 20.
     */
    public float getPointerSpanDiff(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }

        // Right after a pointer lands its previous and current locations hold the same
        // coordinates, so the difference starts at 0.
        float currentSpan = getCurrentPointerSpan(firstPointerId, secondPointerId);
        float previousSpan = getPreviousPointerSpan(firstPointerId, secondPointerId);
        return currentSpan - previousSpan;
    }

    public PointF getPreviousPointerLocation(int pointerId)
    {
        if (pointerId != -1)
        {
            return mPreviousPointerLocations[pointerId];
        }
        return null;
    }

    public float getPreviousPointerSpan(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }

        float spanX = getPreviousPointerSpanX(firstPointerId, secondPointerId);
        float spanY = getPreviousPointerSpanY(firstPointerId, secondPointerId);
        return (float) Math.sqrt(spanX * spanX + spanY * spanY);
    }

    public float getPreviousPointerSpanX(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }
        return mPreviousPointerLocations[secondPointerId].x - mPreviousPointerLocations[firstPointerId].x;
    }

    public float getPreviousPointerSpanY(int firstPointerId, int secondPointerId)
    {
        if (firstPointerId == -1 || secondPointerId == -1)
        {
            throw new IllegalArgumentException("Invalid pointer id");
        }
        return mPreviousPointerLocations[secondPointerId].y - mPreviousPointerLocations[firstPointerId].y;
    }

    public boolean isInputDevicePrimaryButtonPressed()
    {
        return inputDevicePrimaryButtonPressed;
    }

    public boolean isInputDeviceSecondaryButtonPressed()
    {
        return inputDeviceSecondaryButtonPressed;
    }

    public boolean pointerIsActive(int pointerId)
    {
        if (pointerId == -1)
        {
            return false;
        }

        return findPointerIndex(pointerId) != -1;
    }

    /**
     * Returns the event copy and tracker to their pools and empties the ID slots; the next
     * registerMotionEvent creates a new tracker.
     */
    public void recycle()
    {
        if (mLastEvent != null)
        {
            mLastEvent.recycle();
            mLastEvent = null;
        }
        if (mVelocityTracker != null)
        {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

        init();
    }

    /**
     * Must be called for every event of the gesture in order, since slots, previous locations and
     * velocities all depend on the event before.
     */
    public void registerMotionEvent(MotionEvent event)
    {
        // Aggregate motions.
        if (mVelocityTracker == null)
        {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // The sample is added before handling so a velocity computed on an up event includes the
        // final position.
        mVelocityTracker.addMovement(event);

        // For ACTION_MOVE the action index is 0, so pointerId is then the first pointer in the
        // event rather than a changed one.
        final int actionIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(actionIndex);
        int action = event.getActionMasked();

        // A down for a pointer that already holds a slot is handled as a move, so it does not
        // overwrite slot 0 or count the pointer twice.
        if (findPointerIndex(pointerId) != -1)
        {
            if (action == MotionEvent.ACTION_DOWN)
            {
                action = MotionEvent.ACTION_MOVE;
            }
        }

        // Runs before the switch so slots of vanished pointers are free for ACTION_POINTER_DOWN to
        // reuse.
        clearInactivePointers(event);

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                //Clear the array for the first touch/mouse.
                mActivePointerIds[0] = pointerId;
                // Mark recent pointerId.
                mLastPointerDownId = pointerId;
                // Only the gesture's first pointer can become the input device;
                // ACTION_POINTER_DOWN never sets it.
                int toolType = event.getToolType(actionIndex);
                if (toolType == MotionEvent.TOOL_TYPE_STYLUS
                        || toolType == MotionEvent.TOOL_TYPE_ERASER
                        || toolType == MotionEvent.TOOL_TYPE_MOUSE)
                {
                    inputDeviceId = pointerId;
                    inputDeviceToolType = toolType;
                    // Each flag compares the whole button state by equality, so pressing two
                    // buttons together leaves both flags false.
                    inputDevicePrimaryButtonPressed = event.getButtonState() == MotionEvent.BUTTON_SECONDARY || event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY;
                    inputDeviceSecondaryButtonPressed = event.getButtonState() == MotionEvent.BUTTON_TERTIARY;
                }
                // Mark recent location.
                PointF downLocation = new PointF(event.getX(actionIndex), event.getY(actionIndex));
                mLastPointerDownLocation = downLocation;
                // Previous and current share one PointF until the first move replaces current with
                // a new object.
                mPreviousPointerLocations[0] = downLocation;
                mCurrentPointerLocations[0] = downLocation;
                mActivePointerCount++;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // On -1 the new pointer is ignored, yet the loop below still refreshes the
                // pointers that have slots.
                final int registeredIndex = registerActivePointer(pointerId);
                if (registeredIndex != -1)
                {
                    mLastPointerDownId = pointerId;
                    PointF pointerDownLocation = new PointF(event.getX(actionIndex), event.getY(actionIndex));
                    mLastPointerDownLocation = pointerDownLocation;
                    mPreviousPointerLocations[registeredIndex] = pointerDownLocation;
                    mCurrentPointerLocations[registeredIndex] = pointerDownLocation;
                }
                // A pointer-down event carries positions for every pointer already down, so all
                // slotted pointers are refreshed.
                for (int i = 0; i < mActivePointerIds.length; i++)
                {
                    int id = mActivePointerIds[i];
                    if (id != -1)
                    {
                        int pointerIndex = event.findPointerIndex(id);
                        if (pointerIndex != -1)
                        {
                            mPreviousPointerLocations[i] = mCurrentPointerLocations[i];
                            mCurrentPointerLocations[i] = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                        }
                    }
                }
                break;
            // Positions are refreshed before falling through, so the remaining pointers reflect
            // this event once the lifted one is released.
            case MotionEvent.ACTION_POINTER_UP:
                for (int i = 0; i < mActivePointerIds.length; i++)
                {
                    int id = mActivePointerIds[i];
                    if (id != -1)
                    {
                        int pointerIndex = event.findPointerIndex(id);
                        if (pointerIndex != -1)
                        {
                            mPreviousPointerLocations[i] = mCurrentPointerLocations[i];
                            mCurrentPointerLocations[i] = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                        }
                    }
                }
                // Intentionally no 'break'.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                mLastPointerUpId = pointerId;
                mLastPointerUpLocation = new PointF(event.getX(actionIndex), event.getY(actionIndex));
                // The lifted pointer's slot is emptied after the loop above, so its just-refreshed
                // location is discarded.
                final int upPointerIndex = findPointerIndex(pointerId);
                if (upPointerIndex != -1)
                {
                    mActivePointerIds[upPointerIndex] = -1;
                    mPreviousPointerLocations[upPointerIndex] = null;
                    mCurrentPointerLocations[upPointerIndex] = null;
                    mActivePointerCount--;
                }
                // Only the device ID and tool type are reset here; the button flags keep their
                // last values.
                if (inputDeviceId == pointerId)
                {
                    inputDeviceId = -1;
                    inputDeviceToolType = MotionEvent.TOOL_TYPE_UNKNOWN;
                }
                // A cancel ends the whole gesture, so every slot is released.
                if (action == MotionEvent.ACTION_CANCEL)
                {
                    // Whatever the earlier lines released, every slot is now empty and the count
                    // is zero.
                    Arrays.fill(mActivePointerIds, -1);
                    Arrays.fill(mPreviousPointerLocations, null);
                    Arrays.fill(mCurrentPointerLocations, null);
                    mActivePointerCount = 0;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Update velocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                // Update pointer locations.
                for (int i = 0; i < mActivePointerIds.length; i++)
                {
                    int id = mActivePointerIds[i];
                    if (id != -1)
                    {
                        int pointerIndex = event.findPointerIndex(id);
                        if (pointerIndex != -1)
                        {
                            mPreviousPointerLocations[i] = mCurrentPointerLocations[i];
                            mCurrentPointerLocations[i] = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
                        }
                    }
                }
                // Because pointerId is the first pointer in a move event, button flags update only
                // while the input device is listed first.
                if (inputDeviceId == pointerId)
                {
                    inputDevicePrimaryButtonPressed = event.getButtonState() == MotionEvent.BUTTON_SECONDARY || event.getButtonState() == MotionEvent.BUTTON_STYLUS_PRIMARY;
                    inputDeviceSecondaryButtonPressed = event.getButtonState() == MotionEvent.BUTTON_TERTIARY;
                }
                break;
        }

        // Raw coordinates are screen-relative, unlike the view-relative getX and getY values in
        // the slots.
        mLastMotionEventRawLocation = new PointF(event.getRawX(), event.getRawY());
        if (mLastEvent != null)
        {
            mLastEvent.recycle();
        }
        // MotionEvent.obtain(event) makes an owned copy, so listeners can read it after the
        // framework reuses the dispatched event; the previous copy is recycled first so only one
        // is held.
        mLastEvent = MotionEvent.obtain(event);
    }

    /**
     * Each callback receives the handler itself so the listener can read pointer, span and
     * velocity state; TouchMoveHandler passes its own listener's boolean back as the answer.
     */
    public static interface TouchInteractionListener
    {
        /**
         * Notifies the listener when touches or mouse input is detected on the document.
         */
        public boolean onTouchInteraction(TouchInteractionHandler interaction);

        /**
         * Notifies the listener when touching or mouse activity is ended on the document.
         */
        public boolean onTouchInteractionEnd(TouchInteractionHandler interaction);

        /**
         * Notifies the listener when touching or mouse movement is started on the document.
         */
        public boolean onTouchInteractionStart(TouchInteractionHandler interaction);
    }
}
