/*
 * Subclasses ViewPager so the pager scrolls with a DurationScroller, whose duration factor callers
 * set through setScrollDurationFactor. Both constructors run initScroller, which uses reflection
 * to write the new scroller into ViewPager's private field named a.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import java.lang.reflect.Field;

public class FTEViewPager extends ViewPager {
    private DurationScroller scroller;

    public FTEViewPager(Context context) {
        super(context);
        this.scroller = null;
        initScroller();
    }

    public FTEViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = null;
        initScroller();
    }

    // Replaces the pager's private scroller so that the scroll duration can be scaled.
    private void initScroller() {
        try {
            // The lookup depends on the field being named exactly a in the ViewPager class linked
            // at runtime. When that field is absent, the exception is swallowed, this.scroller
            // stays null and the pager keeps its own scroller.
            Field scroller = ViewPager.class.getDeclaredField("a");
            scroller.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator();
            this.scroller = new DurationScroller(this, getContext(), sInterpolator);
            scroller.set(this, this.scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e2) {
        } catch (IllegalAccessException e3) {
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        if (this.scroller != null) {
            this.scroller.setScrollDurationFactor(scrollFactor);
        }
    }
}
