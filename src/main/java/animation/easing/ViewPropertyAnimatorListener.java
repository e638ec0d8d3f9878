/*
 * Forwards start, end and cancel events to an optional wrapped listener and drops repeat events.
 * On end it first detaches itself from the ViewPropertyAnimator, so later animations on that
 * animator don't call it again.
 */
package animation.easing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewPropertyAnimator;

public class ViewPropertyAnimatorListener implements Animator.AnimatorListener {

    public ViewPropertyAnimator animator;
    public Animator.AnimatorListener listener;

    public ViewPropertyAnimatorListener(ViewPropertyAnimator animator, AnimatorListenerAdapter listener) {
        this.animator = animator;
        this.listener = listener;
    }

    /**
     * With no wrapped listener, only the detach on end has any effect.
     */
    public ViewPropertyAnimatorListener(ViewPropertyAnimator animator) {
        this.animator = animator;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        if (listener != null) {
            listener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Cleared before forwarding, so if the wrapped listener sets a new listener in
        // onAnimationEnd, that listener is not wiped out.
        animator.setListener(null);

        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        if (listener != null) {
            listener.onAnimationCancel(animation);
        }
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
