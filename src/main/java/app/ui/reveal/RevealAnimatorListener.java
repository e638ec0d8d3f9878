package app.ui.reveal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.circularreveal.c_2;

/**
 * A cancelled animation still reaches b(), because the platform calls onAnimationEnd after
 * onAnimationCancel.
 */
public final class RevealAnimatorListener extends AnimatorListenerAdapter {
    public final c_2 reveal;

    public RevealAnimatorListener(c_2 reveal) {
        this.reveal = reveal;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        reveal.a();
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        reveal.b();
    }
}
