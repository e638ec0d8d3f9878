/*
 * Forwards the end of an opening animation to onOpenFinished, detaching itself first so a replayed
 * animator does not call it again.
 */
package com.renreria.bamboopapertab.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Listener that is triggered at the end of the opening animation
 */

public final class OpenAnimationEndListener extends AnimatorListenerAdapter {

	public final BookTransitionAnimator.TransitionCallback callback;

	public OpenAnimationEndListener(CreationModeController.CoverAnimationListener callback) {
		this.callback = callback;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		animation.removeListener(this);
		callback.onOpenFinished();
	}
}
