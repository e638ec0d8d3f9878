/*
 * Extends ViewPager so it can swap its internal Scroller through reflection to change page-scroll
 * timing, and so it can ignore swipes or mouse and touchpad input. Two nested Scroller types
 * handle the timing: one scales whatever duration the pager requests by a factor, and the other
 * replaces it with a fixed value. The duration setters reuse the installed scroller when it is of
 * the matching type and otherwise install a new one, and customScroller remembers the installed
 * instance. Tab key presses are not handled here and go to normal key handling.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import app.touch.MotionEventHelper;

import java.lang.reflect.Field;

/**
 * This class inherits common ViewPager and extends them by ability to reduce the duration of scrolling
 */
public class ExtendedViewPager extends ViewPager {

    /**
     * Null until a setter installs a scroller; it then holds the instance written into ViewPager's
     * scroller field.
     */
    public Scroller customScroller = null;
    public float scrollDurationFactor = 1f;
    /**
     * Only setScrollDuration writes this; setScrollerWithDuration passes its own duration straight
     * to the new scroller.
     */
    public int scrollDuration = 250;

    public boolean swipeDisabled;
    public boolean trackpadDisabled;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     *
     * @param scroller Scroller to be set
     *
     * Sets custom scroller to override scrolling duration
     * This uses own reflection to ViewPager
     */
    private void setCustomScroller(Scroller scroller)
    {
        try {
            Class<?> viewpager = ViewPager.class;
            // Reflection swaps the pager's scroller for the field named "mScroller". If the field lookup
            // fails, the error is only printed and customScroller is unchanged.
            Field sField = viewpager.getDeclaredField("mScroller");
            sField.setAccessible(true);
            customScroller = scroller;
            sField.set(this, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    public final void setScrollerWithDuration(Interpolator interpolator, int duration)
    {
        // Always installs a new fixed-duration scroller with the given interpolator, replacing
        // whatever was installed before.
        FixedDurationScroller scroller = new FixedDurationScroller(getContext(), interpolator);
        scroller.duration = duration;
        setCustomScroller(scroller);
    }

    @Override
    public final boolean executeKeyEvent(KeyEvent event) {
        int action = event.getAction();
        // Only the down action is filtered; a Tab key-up still reaches super.executeKeyEvent.
        if (KeyEvent.ACTION_DOWN == action &&
                KeyEvent.KEYCODE_TAB == event.getKeyCode())
        {
            // the tab key is not handled by the pager
            return false;
        }
        return super.executeKeyEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false here keeps the pager from stealing gestures, so children receive the
        // whole touch stream.
        if(!isEnabled() || swipeDisabled)
        {
            return false;
        }

        // filtering of events while the trackpad is disabled
        if(trackpadDisabled && MotionEventHelper.isMouseOrTouchpadSource(event))
        {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        // Declining the event means no page drag starts from touches that reach the pager itself.
        if(swipeDisabled)
        {
            return false;
        }

        // filtering of events while the trackpad is disabled
        if(trackpadDisabled && MotionEventHelper.isMouseOrTouchpadSource(event))
        {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     *
     * @param duration Duration of scrolling
     *
     * Sets custom scroller with a fixed scrolling duration
     */
    public void setScrollDuration(int duration)
    {
        this.scrollDuration = duration;
        // An installed FixedDurationScroller is updated in place; otherwise a new one with the
        // default interpolator replaces the current scroller, dropping any interpolator set
        // earlier.
        if(customScroller != null && customScroller instanceof FixedDurationScroller)
        {
            ((FixedDurationScroller)customScroller).duration = scrollDuration;
        }
        else
        {
            FixedDurationScroller scroller = new FixedDurationScroller(getContext());
            scroller.duration = this.scrollDuration;
            setCustomScroller(scroller);
        }
    }

    @SuppressWarnings("unused")
    public void setScrollDurationFactor(float durationFactor)
    {
        this.scrollDurationFactor = durationFactor;
        // Mirrors setScrollDuration: an installed factor scroller is updated in place, and
        // anything else, including a fixed scroller, is replaced.
        if(customScroller != null && customScroller instanceof DurationFactorScroller)
        {
            ((DurationFactorScroller)customScroller).durationFactor = scrollDurationFactor;
        }
        else
        {
            DurationFactorScroller scroller = new DurationFactorScroller(getContext());
            scroller.durationFactor = scrollDurationFactor;
            setCustomScroller(scroller);
        }
    }

    @SuppressWarnings("unused")
    public void setScrollInterpolator(Interpolator interpolator)
    {
        // Always a new scroller, carrying over the current factor, so a fixed-duration scroller is
        // replaced by a scaling one.
        DurationFactorScroller scroller = new DurationFactorScroller(getContext(), interpolator);
        scroller.durationFactor = scrollDurationFactor;
        setCustomScroller(scroller);
    }

    public void setSwipeDisabled(boolean swipeDisabled)
    {
        this.swipeDisabled = swipeDisabled;
    }

    public void setTrackpadDisabled(boolean disabled)
    {
        this.trackpadDisabled = disabled;
    }

    /**
     * Helper class to override default scroll interval
     */
    public static final class DurationFactorScroller extends Scroller
    {
        /**
         * ExtendedViewPager's setters overwrite this with scrollDurationFactor (default 1) right
         * after construction, so the 2 only applies to instances made elsewhere.
         */
        public float durationFactor = 2;

        public DurationFactorScroller(Context context)
        {
            super(context);
        }

        public DurationFactorScroller(Context context, Interpolator interpolator)
        {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // For example, a requested 300 ms with factor 1.5 gives 450 ms; the cast truncates any
            // fraction, so 333 at 1.5 (499.5) becomes 499.
            super.startScroll(startX, startY, dx, dy, (int)(duration * durationFactor));
        }
    }

    /**
     * Helper class to override default scroll interval
     */
    public static final class FixedDurationScroller extends Scroller
    {
        /**
         * Used for every scroll regardless of the duration ViewPager requests.
         */
        public int duration = 250;

        public FixedDurationScroller(Context context)
        {
            super(context);
        }

        public FixedDurationScroller(Context context, Interpolator interpolator)
        {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // The requested duration is ignored, so a 600 ms request with duration 250 runs for
            // 250 ms.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
