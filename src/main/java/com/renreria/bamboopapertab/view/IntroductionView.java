/*
 * Holds the introduction pager and its page indicator. Both are found by id once inflation ends
 * and are used from then on. The pager gets a tanh-eased scroller whose slide duration comes from
 * resources, so the page methods work only after onFinishInflate.
 */
package com.renreria.bamboopapertab.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import animation.easing.TanhInterpolator;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.UnderlinePageIndicator;

public class IntroductionView extends RelativeLayout
{
    public ExtendedViewPager pager;
    public UnderlinePageIndicator pageIndicator;
    public TanhInterpolator pageScroller;

    {
        pageScroller = new TanhInterpolator();
    }

    public IntroductionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public IntroductionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public IntroductionView(Context context)
    {
        super(context);
    }

    public int getCurrentPagePosition()
    {
        return pager.getCurrentItem();
    }

    @Override
    public final void onFinishInflate()
    {
        super.onFinishInflate();

        pager = (ExtendedViewPager) findViewById(R.id.introduction_view_pager);
        Context context = getContext();
        // Applies the page-slide duration from the integer resource to the pager's scroller, using
        // the tanh interpolator created with this view.
        pager.setScrollerWithDuration(pageScroller, context.getResources().getInteger(R.integer.fte_page_slide_duration));
        pager.setOffscreenPageLimit(3);

        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.introduction_page_indicator);
    }

    public void setCurrentPage(int page)
    {
        pager.setCurrentItem(page);
    }
}
