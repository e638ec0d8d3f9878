/*
 * When the animation it listens to ends, removes the view's entry from the owner's viewAnimators
 * map.
 */
package animation.easing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class RemoveViewAfterAnimation extends AnimatorListenerAdapter {

    public final VisibilityAnimationManager owner;
    public final View view;

    public RemoveViewAfterAnimation( VisibilityAnimationManager owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // The removal is keyed by view alone, so it drops whatever animator is mapped to that view
        // at this moment.
        owner.viewAnimators.remove(view);
    }
}
