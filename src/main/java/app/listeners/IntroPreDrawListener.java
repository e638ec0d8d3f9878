/*
 * One-shot pre-draw listener that the presenter registers after a rotation. It removes itself,
 * finds the page view tagged with pageIndex, shows that page's text layout and refreshes the
 * pager's swipe and indicator state.
 */
package app.listeners;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.IntroductionView;

/**
 * Shows the text of the given page again once the pager has been redrawn.
 */
public final class IntroPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final int pageIndex;
    public final IntroductionPresenter presenter;

    public IntroPreDrawListener(IntroductionPresenter presenter, int pageIndex) {
        this.presenter = presenter;
        this.pageIndex = pageIndex;
    }

    @Override
    public boolean onPreDraw() {
        // Unregistering first makes this run for a single draw pass, even though each rotation
        // adds a new instance.
        presenter.view.getViewTreeObserver().removeOnPreDrawListener(this);


        IntroductionView introView = presenter.view;
        int pageIndex = this.pageIndex;

        View viewHolder = introView.pager.findViewWithTag(pageIndex);

        ViewGroup textLayout = (ViewGroup) viewHolder.findViewById(R.id.text_layout);
        textLayout.setVisibility(View.VISIBLE);
        presenter.updatePagerSwipe(viewHolder);
        // Returning true lets the current frame draw, now with the text visible.
        return true;
    }
}
