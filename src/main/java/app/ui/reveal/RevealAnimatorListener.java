/*
 * Ties a circular reveal widget's drawing cache to an animation's lifetime: the cache is built as
 * the animation starts and released when it ends.
 */
package app.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * A cancelled animation still reaches destroyCircularRevealCache(), because the platform calls onAnimationEnd after
 * onAnimationCancel.
 */
public final class RevealAnimatorListener extends AnimatorListenerAdapter {
    public final CircularRevealWidget reveal;

    public RevealAnimatorListener(CircularRevealWidget reveal) {
        this.reveal = reveal;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // Runs on every start, so a restarted animation rebuilds the cache for each run.
        reveal.buildCircularRevealCache();
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        reveal.destroyCircularRevealCache();
    }
}
