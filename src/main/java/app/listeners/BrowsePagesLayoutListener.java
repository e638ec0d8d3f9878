package app.listeners;

import android.view.View;

/**
 * After a rotation, reopens the browse pages overflow menu that was open before it, once the
 * container has been laid out again. It removes itself, so it runs once.
 */
public final class BrowsePagesLayoutListener implements View.OnLayoutChangeListener {
    public final BrowsePagesPresenter presenter;

    public BrowsePagesLayoutListener(BrowsePagesPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        v.removeOnLayoutChangeListener(this);
        presenter.showOverflowMenu(presenter.browsePagesContainer.getOverflowButton());
    }
}
