/*
 * Lays out one equal-width text tab per adapter page in a horizontal row and keeps the tab of the
 * shown page selected and bold. setViewPager rebuilds the tabs and makes this view the pager's
 * page listener. Every page callback is forwarded to the single listener set through
 * setOnPageChangeListener, so callers set it here to keep tabs and pages in step.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles. Tapping a tab
 * shows its page and tells the tab listener; page changes are passed on to the page listener.
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /** Told when a tab is tapped. */
    public interface OnTabSelectedListener {
        default void onTabSelected(int position) {
        }
    }

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    private OnTabSelectedListener tabListener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewPager(ViewPager pager) {
        // Unhooks from the previous pager so its page changes no longer restyle these tabs.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        // Old tabs are dropped before the new pager's tabs are built.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no tabs.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(0xFFFFFFFF);
            // setCurrentItem fires onPageSelected when the page changes, which restyles the tabs;
            // the tab listener is told on every tap, also when the tab's page is already shown.
            tab.setOnClickListener(v -> {
                viewPager.setCurrentItem(position);
                if (tabListener != null) {
                    tabListener.onTabSelected(position);
                }
            });
            // Zero width with weight 1 splits the row equally, e.g. four tabs each take a quarter
            // of it.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // The page already shown fires no onPageSelected, so its tab is marked here.
        markSelected(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        tabListener = listener;
    }

    /**
     * Expects every child to be a tab TextView built by setViewPager; a position with no tab, e.g.
     * when there are no tabs, leaves all of them unselected.
     */
    private void markSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Tabs are restyled before the forwarded listener runs, so it sees the new selection.
        markSelected(position);
        if (pageListener != null) {
            pageListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }
}
