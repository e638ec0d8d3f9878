/*
 * Builds and caches the scale-and-dimming animators for book items. Each state number maps to one
 * start and end pair for scale and dimming. Each animator is created on first request and the same
 * instance is returned after that. applyScaleAndDimming sets the same two properties directly,
 * with no animation.
 */
package app.preview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

import animation.easing.AnimatorProvider;
import com.renreria.bamboopapertab.view.BookItemView;

public final class BookItemAnimatorFactory implements AnimatorProvider {
    /**
     * Fixed false, so dimming always goes through BookItemView.setDimming and is animated by a
     * separate "dimming" animator rather than by alpha.
     */
    public final boolean useAlpha = false;
    public final float startScale;
    public Animator scaleInAnimator;
    public Animator scaleOutAnimator;
    public Animator fadeInAnimator;
    public Animator fadeOutAnimator;
    public final float endAlpha;

    public BookItemAnimatorFactory(float scaleStart, float dimming) {
        this.startScale = scaleStart;
        this.endAlpha = dimming;
    }

    /**
     * The view must be a BookItemView, because with useAlpha false it is cast unconditionally.
     */
    public void applyScaleAndDimming(View view, float dimming, float scale) {
        if (this.useAlpha) {
            view.setAlpha(dimming);
        } else {
            ((BookItemView) view).setDimming(dimming);
        }
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Scale runs from scaleStart to scaleEnd on both axes, alongside dimming from dimmingStart to
     * dimmingEnd. The animators are built with a null target, so callers must set a target before
     * starting them.
     */
    public Animator createAnimator(float scaleStart, float scaleEnd, float dimmingStart, float dimmingEnd) {
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", scaleStart,
                scaleEnd);
        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", scaleStart,
                scaleEnd);

        ObjectAnimator scaleAnimator = this.useAlpha ?
                ObjectAnimator.ofPropertyValuesHolder((Object) null, PropertyValuesHolder.ofFloat("alpha", dimmingStart,
                        dimmingEnd), scaleXHolder, scaleYHolder) :
                ObjectAnimator.ofPropertyValuesHolder((Object) null, scaleXHolder, scaleYHolder);

        if (this.useAlpha) {
            return scaleAnimator;
        } else {
            // The dimming animator needs a target exposing a float "dimming" property. It plays
            // together with the scale animator, so both share the set's timing.
            ObjectAnimator dimmingAnimator = ObjectAnimator.ofFloat(null, "dimming", dimmingStart,
                    dimmingEnd);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleAnimator, dimmingAnimator);
            return animatorSet;
        }
    }

    /**
     * States 1 to 4 map to cases 0 to 3, and any other state returns null. For example, with
     * startScale 0.9 and dimming 0.5, state 1 gives scale 0.9 to 1.0 with dimming 0.5 to 1.0.
     */
    public Animator getAnimator(int state) {
        switch (state - 1) {
            case 0:
                if (this.scaleInAnimator == null) {
                    this.scaleInAnimator = this.createAnimator(this.startScale, 1.0F,
                            this.endAlpha, 1.0F);
                }

                return this.scaleInAnimator;
            case 1:
                if (this.fadeInAnimator == null) {
                    // State 2 keeps the scale at startScale and moves dimming from 1.0 down to
                    // endAlpha.
                    this.fadeInAnimator = this.createAnimator(this.startScale,
                            this.startScale, 1.0F, this.endAlpha);
                }

                return this.fadeInAnimator;
            case 2:
                if (this.scaleOutAnimator == null) {
                    // State 3 shrinks the scale from 1.0 to startScale while dimming stays at 1.0.
                    this.scaleOutAnimator = this.createAnimator(1.0F, this.startScale,
                            1.0F, 1.0F);
                }

                return this.scaleOutAnimator;
            case 3:
                if (this.fadeOutAnimator == null) {
                    // State 4 keeps the scale at startScale and brings dimming back from endAlpha
                    // to 1.0.
                    this.fadeOutAnimator = this.createAnimator(this.startScale, this.startScale,
                            this.endAlpha, 1.0F);
                }

                return this.fadeOutAnimator;
            default:
                return null;
        }
    }


}
