/*
 * Waits for the next layout pass of a view, then removes itself and starts the book transition's
 * close animation on the target view with the given end listener. The close animation therefore
 * runs once, after layout.
 */
package app.listeners;

import android.animation.Animator;
import android.view.View;

import com.renreria.bamboopapertab.controller.BookTransitionAnimator;
import com.renreria.bamboopapertab.controller.OpenAnimationEndListener;

public final class OneShotLayoutListener implements View.OnLayoutChangeListener {
    public final Animator.AnimatorListener endListener;
    public final BookTransitionAnimator host;
    public final View target;

    public OneShotLayoutListener(BookTransitionAnimator bookTransitionAnimator, View view, OpenAnimationEndListener openAnimationEndListener) {
        this.host = bookTransitionAnimator;
        this.target = view;
        this.endListener = openAnimationEndListener;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View view, int i7, int i8, int i10, int i11, int i12, int i13, int i14, int i15) {
        // The listener is removed before animating, so later layout passes, including any caused
        // by the animation, cannot start the close animation again.
        view.removeOnLayoutChangeListener(this);
        this.host.animateClose(this.target, this.endListener);
    }
}
