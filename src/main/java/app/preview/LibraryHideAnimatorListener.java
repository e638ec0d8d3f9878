/*
 * After the base listener handles the end of a library hide animation, hides the toolbar and
 * floating action menu, then runs an optional end callback.
 */
package app.preview;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import animation.easing.ViewPropertyAnimatorListener;
import com.renreria.bamboopapertab.view.LibraryView;

public final class LibraryHideAnimatorListener extends ViewPropertyAnimatorListener {
    public final LibraryView libraryView;
    public final AnimationEndCallback endCallback;

    public LibraryHideAnimatorListener(LibraryView libraryView, ViewPropertyAnimator animator, AnimationEndCallback endCallback) {
        super(animator);
        this.libraryView = libraryView;
        this.endCallback = endCallback;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);

        // If the floating action menu is null, nothing is hidden and the callback does not run.
        if (this.libraryView.floatActionMenu != null) {
            this.libraryView.getToolbar().setVisibility(View.GONE);
            this.libraryView.floatActionMenu.setVisibility(View.GONE);

            if (this.endCallback != null) {
                this.endCallback.onEnd();
            }
        }
    }
}
