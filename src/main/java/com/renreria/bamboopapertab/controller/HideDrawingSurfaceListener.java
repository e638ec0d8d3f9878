/*
 * Hides the book edit view's drawing surface when the slide animation built by animateOpen ends.
 */
package com.renreria.bamboopapertab.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listener used to hide the drawing surface at the end of the animation
 */

public final class HideDrawingSurfaceListener extends AnimatorListenerAdapter {

	public final BookTransitionAnimator.TransitionOwner owner;

	public HideDrawingSurfaceListener(BookTransitionAnimator.TransitionOwner owner) {
		this.owner = owner;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		animation.removeListener(this);
		// The owner must be a CreationModeController.CoverAnimationListener, whose controller
		// provides the edit view.
		CreationModeController controller = ((CreationModeController.CoverAnimationListener)owner).controller;
		controller.bookEditView.getDrawingSurface().setVisibility(View.INVISIBLE);
	}
}
