/*
 * Tears down the temporary cover view when the closing animation ends and reports the close
 * through the callback.
 */
package com.renreria.bamboopapertab.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.view.BookEditView;

/**
 * Listener that removes the cover animation view when the animation ends
 */

public final class CoverAnimationEndListener extends AnimatorListenerAdapter {

	public final BookEditView editView;
	public final View coverView;
	public final BookTransitionAnimator owner;
	public final BookTransitionAnimator.TransitionCallback callback;

	public CoverAnimationEndListener(BookTransitionAnimator owner, BookEditView editView,
	                                 View coverView, CreationModeController.CoverAnimationListener callback) {
		this.owner = owner;
		this.editView = editView;
		this.coverView = coverView;
		this.callback = callback;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// Detaches itself, clears the view tag and removes the cover view, then drops both of the
		// owner's animator references before calling onCloseFinished.
		animation.removeListener(this);
		editView.setTag(R.id.cover_animation_view, null);
		editView.removeView(coverView);
		owner.slideAnimator = null;
		owner.zoomAnimator = null;
		callback.onCloseFinished();
	}
}
