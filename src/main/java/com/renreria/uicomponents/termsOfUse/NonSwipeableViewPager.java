/*
 * A ViewPager whose touch handling depends on the swipeEnabled flag and whose page scrolls always
 * take a fixed time. Both constructors call initScroller, which swaps in a FixedDurationScroller.
 * While the flag is false, both touch overrides return false, so drags never move pages.
 */
package com.renreria.uicomponents.termsOfUse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager{

	/**
	 * Starts false as a Java field default, so swiping stays off until setSwipeEnabled(true) is
	 * called or the field is set directly.
	 */
	public boolean swipeEnabled;


	public NonSwipeableViewPager(Context context) {
		super(context);
        initScroller();
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
        initScroller();
	}
    
    /**
     * Replaces the pager's internal scroller through reflection with one that
     * always scrolls with a fixed duration.
     */
    @SuppressWarnings("all")
    public final void initScroller() {
        try {
            // Looks up the private ViewPager field by name; if the lookup or the set fails, the
            // exception is caught and printed, and the pager keeps its own scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            FixedDurationScroller scroller = new FixedDurationScroller(getContext());
            mScroller.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final class FixedDurationScroller extends Scroller {
        public FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Discards the requested duration and always uses 400 milliseconds, so a one-page move
            // and a longer jump take the same time.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }

	@Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.swipeEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        // Returning false means the pager never takes touches away from its child views while
        // swiping is off.
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (this.swipeEnabled) {
            return super.onTouchEvent(event);
        }
        
        // Never allow swiping to switch between pages
        return false;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

}
