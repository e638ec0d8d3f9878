/*
 * Finishes a cloud sync button's fade animation. A cancel, or an end with sync status 0, restores
 * the base icon and a fully opaque synchronized badge at translation 3. An end with status 2 swaps
 * the badge to the static icon and plays the down animator on it, chaining one animation into the
 * next. Other status values change nothing.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.renreria.bamboopapertab.view.CloudStatefulButton;

public final class CloudButtonFadeListener extends AnimatorListenerAdapter {

    public final CloudStatefulButton button;

    @Override
    public final void onAnimationCancel(Animator animator) {
        super.onAnimationCancel(animator);
        this.button.iconView.setImageDrawable(this.button.baseIcon);
        this.button.syncStatusView.setTranslationY(3.0f);
        this.button.syncStatusView.setAlpha(1.0f);
        this.button.syncStatusView.setImageDrawable(this.button.synchronizedIcon);
        this.button.syncStatusView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        switch (this.button.syncStatus) {
            case 0:
                this.button.iconView.setImageDrawable(this.button.baseIcon);
                this.button.syncStatusView.setTranslationY(3.0f);
                this.button.syncStatusView.setAlpha(1.0f);
                this.button.syncStatusView.setImageDrawable(this.button.synchronizedIcon);
                this.button.syncStatusView.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.button.syncStatusView.setImageDrawable(this.button.staticIcon);
                // The target is set before start so the animator drives the badge view.
                this.button.syncDownAnimator.setTarget(this.button.syncStatusView);
                this.button.syncDownAnimator.start();
                break;
        }
    }

    public CloudButtonFadeListener(CloudStatefulButton button) {
        super();
        this.button = button;
    }
}
