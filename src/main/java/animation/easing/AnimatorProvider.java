package animation.easing;

import android.animation.Animator;

/**
 * Gives the animator that moves a view into the given selection state.
 */
public interface AnimatorProvider {
    Animator getAnimator(int state);
}
