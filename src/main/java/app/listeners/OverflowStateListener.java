/*
 * Keeps the browse-pages overflow button and paging view in step with the list's data-change
 * animation. Both controls are enabled when the animation starts or ends and disabled when it is
 * cancelled or repeats.
 */
package app.listeners;

import com.renreria.bamboopapertab.view.ExtendedListView;

public final class OverflowStateListener implements ExtendedListView.DataChangeAnimationListener {
  public final BrowsePagesPresenter owner;

  public OverflowStateListener(BrowsePagesPresenter browsePagesPresenter) {
    this.owner = browsePagesPresenter;
  }

  @Override
  public final void onAnimationStart() {
    // The two controls are always set to the same value, so after any callback they agree.
    this.owner.browsePagesContainer.getOverflowButton().setEnabled(true);
    this.owner.browsePagesContainer.getPagingView().setEnabled(true);
  }

  @Override
  public final void onAnimationEnd() {
    this.owner.browsePagesContainer.getOverflowButton().setEnabled(true);
    this.owner.browsePagesContainer.getPagingView().setEnabled(true);
  }

  @Override
  public final void onAnimationCancel() {
    this.owner.browsePagesContainer.getOverflowButton().setEnabled(false);
    this.owner.browsePagesContainer.getPagingView().setEnabled(false);
  }

  @Override
  public final void onAnimationRepeat() {
    this.owner.browsePagesContainer.getOverflowButton().setEnabled(false);
    this.owner.browsePagesContainer.getPagingView().setEnabled(false);
  }
}
