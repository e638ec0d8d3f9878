/*
 * Book transition callback that frees the orientation on tablets once a close transition finishes;
 * an open transition does nothing.
 */
package app.ui2;

import com.renreria.bamboopapertab.CreationModeActivity;
import com.renreria.bamboopapertab.controller.BookTransitionAnimator;

public final class OrientationCallback implements BookTransitionAnimator.TransitionCallback {
    public final CreationModeActivity activity;

    public OrientationCallback(CreationModeActivity creationModeActivity) {
        this.activity = creationModeActivity;
    }

    @Override
    public final void onCloseFinished() {
        CreationModeActivity creationModeActivity = this.activity;
        if (creationModeActivity.isTablet) {
            // 13 is SCREEN_ORIENTATION_FULL_USER, which allows all four rotations subject to the
            // user's rotation lock. On non-tablets the current orientation request stays.
            creationModeActivity.setRequestedOrientation(13);
        }
    }

    @Override
    public final void onOpenFinished() {
    }
}
