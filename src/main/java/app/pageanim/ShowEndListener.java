package app.pageanim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Animator end listener called when the show animation has finished. If the animation hasn't been
 * cancelled the owning controller is notified.
 */
public final class ShowEndListener extends AnimatorListenerAdapter {

	/** Owning controller that created this listener. */
	public final BrowsePagesController owner;

	/** {@code true} if the animation has been cancelled. */
	public boolean cancelled = false;

	/**
	 * Constructs a {@link ShowEndListener} with the specified owning controller.
	 *
	 * @param owner owning controller
	 */
	public ShowEndListener(BrowsePagesController owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		cancelled = true; // Mark as cancelled
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Android also calls onAnimationEnd after onAnimationCancel, so the entry is dropped
		// either way, and before onClosed runs.
		owner.animators.remove(1); // Drop the entry of this animation

		// Only a show that ran to the end reports to the controller; a cancelled one ends
		// silently.
		if (!cancelled) { // Notify the controller that the animation has completed
			owner.onClosed();
		}
	}

}
