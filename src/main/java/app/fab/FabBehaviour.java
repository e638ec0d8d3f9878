/*
 * Contract for a floating action button's visibility, show animator, size, state refresh and
 * highlight.
 */
package app.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;

public interface FabBehaviour {
    boolean isShowing();

    void show();

    void hide();

    AnimatorSet createShowAnimator();

    int getSize();

    void refreshState();

    void updateHighlight();

    void onAnimationStart(Animator animation);
}
