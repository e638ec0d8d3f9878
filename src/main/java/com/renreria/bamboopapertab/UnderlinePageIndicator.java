/*
 * Draws a bar under a ViewPager whose width is one page's share of the inner width and which
 * slides with the pager's scroll. setViewPager makes the view the pager's page-change listener.
 * The scroll and select callbacks store the page and its fraction, redraw, and then pass each
 * event on to the listener set on the view.
 */
package com.renreria.bamboopapertab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A line under the pages of a ViewPager: its width is one page's share, and it follows the pager
 * as it scrolls. Page changes are passed on to the listener set on it.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float positionOffset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF1565C0);
    }

    public void setViewPager(ViewPager pager) {
        // Detaching from the previous pager stops its scrolls from moving the bar. The new pager
        // must not be null, because it is used right away.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no pager, no adapter or zero pages nothing is drawn, which also avoids dividing by
        // a count of zero.
        if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() == 0) {
            return;
        }
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) viewPager.getAdapter().getCount();
        // Example: a 300 px inner width with 3 pages gives a 100 px bar, and page 1 at offset 0.5
        // starts 150 px past the left padding.
        float left = getPaddingLeft() + pageWidth * (currentPage + positionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        // Selecting a page resets the fraction, so the bar rests on that page until the next
        // scroll.
        positionOffset = 0f;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The scroll state does not move the bar; it is only passed on.
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
