package app.pageanim;

import android.view.View;
import android.view.WindowInsets;

import app.listeners.BrowsePagesPresenter;

/**
 * Window insets listener for changes to window insets due to system bars being shown and hidden.
 */
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {

	/** Owning controller that created this listener. */
	public final BrowsePagesController owner;

	/**
	 * Constructs a {@link WindowInsetsListener} with the specified owning controller.
	 *
	 * @param owner owning controller
	 */
	public WindowInsetsListener(BrowsePagesController owner) {
		this.owner = owner;
	}

	/**
	 * Setting a listener replaces the view's own insets handling, so view.onApplyWindowInsets is
	 * called explicitly first. The incoming insets are returned, not its result.
	 */
	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
		// Allow the view to handle the window insets
		view.onApplyWindowInsets(insets);

		// Update the layout given these new metrics
		BrowsePagesController.updateLayout(owner, false);

		// Let the quick action menu react to the new insets
		if (owner.callback != null)
			((BrowsePagesPresenter) owner.callback).quickActionMenu.dismissAll();

		// Return the window insets...
		return insets;
	}

}
