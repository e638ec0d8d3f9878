package app.pageanim;

import android.animation.ValueAnimator;

/**
 * Animation progress listener that forwards the current animated value to the owning controller.
 */
public final class AnimationProgressListener implements ValueAnimator.AnimatorUpdateListener {

	/** Owning controller that created this listener. */
	public final BrowsePagesController owner;

	/**
	 * Constructs an {@link AnimationProgressListener} with the specified owning controller.
	 *
	 * @param owner owning controller
	 */
	public AnimationProgressListener(BrowsePagesController owner) {
		this.owner = owner;
	}

	/**
	 * Runs once per animation frame. The animator must produce Float values; any other type fails
	 * the cast with ClassCastException.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		// Fetch the current interpolation value...
		final float value = (Float) animation.getAnimatedValue();

		// Update the state of the transition...
		owner.updateTransition(value);
	}

}
