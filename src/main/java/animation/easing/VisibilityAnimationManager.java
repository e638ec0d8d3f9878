/*
 * Runs show and hide transitions for a container's children and one fullscreen view. animateViews
 * cancels any running set, gets a per-state clone for each view from animateView, and plays them
 * together with one duration and an in-out quadratic curve. animateView keeps one animator per
 * view in viewAnimators, cancelling the previous one and scheduling the entry's removal with a
 * timer that runs slightly longer than the animation. host must be a BookItemAnimatorFactory,
 * since the methods cast it.
 */
package animation.easing;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import app.preview.BookItemAnimatorFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class VisibilityAnimationManager {

    public AnimatorProvider host;
    public ArrayList<Animator> animators = new ArrayList<Animator>();
    public Interpolator interpolator;
    public LinkedHashMap<View, Animator> viewAnimators = new LinkedHashMap<View, Animator>();
    public AnimatorSet animatorSet = new AnimatorSet();
    /**
     * Becomes true when animateViews(visible=true) runs and false when the set ends;
     * animateViews(false) sets it false at once.
     */
    public boolean animating;
    /**
     * Clears animating when the set ends; cancelling an Animator also fires onAnimationEnd, so a
     * cancelled set clears it too.
     */
    public Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public final void onAnimationEnd(Animator animation) {
            VisibilityAnimationManager.this.animating = false;
        }

        @Override
        public final void onAnimationCancel(Animator animation) {
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }

        @Override
        public final void onAnimationStart(Animator animation) {
        }
    };

    /**
     * The curve is in-out quadratic; Interpolators builds and caches the quadratic factory the
     * first time it is asked.
     */
    public VisibilityAnimationManager(AnimatorProvider host) {
        this.host = host;
        this.interpolator = Interpolators.getInterpolator(EaseType.INOUT, EaseFunction.QUADRATIC);
    }

    /**
     * visibility counts from 1: 1 gives full alpha and scale 1, 2 gives endAlpha with startScale,
     * and 3 or 4 give full alpha with startScale. 0 throws a NullPointerException through throw
     * null, and any other value does nothing.
     */
    public final void applyVisibility( View view, int visibility) {
        BookItemAnimatorFactory factory = (BookItemAnimatorFactory) host;
        if (visibility == 0) {
            throw null;
        }
        switch (visibility - 1) {
            case 1:
                factory.applyScaleAndDimming(view, factory.endAlpha, factory.startScale);
                break;
            case 3:
            case 2:
                factory.applyScaleAndDimming(view, 1, factory.startScale);
                break;
            case 0:
                factory.applyScaleAndDimming(view, 1, 1);
                break;
        }
    }

    /**
     * Clones the host's animator for this state, so each caller gets its own instance to
     * configure.
     */
    public final Animator createAnimator(int state) {
        BookItemAnimatorFactory factory = (BookItemAnimatorFactory) host;
        Animator result = factory.getAnimator(state).clone();
        return result;
    }

    public final Animator animateView(View view, int state) {
        // A new clone for every call, aimed at this view, with its start values read from the
        // view's current properties.
        Animator animator = ((BookItemAnimatorFactory) host).getAnimator(state).clone();
        animator.setTarget(view);
        animator.setupStartValues();

        Animator a = viewAnimators.get(view);
        // Any animator still running on this view is cancelled, and the start values are read
        // again so they reflect the view once that animator has stopped.
        if (a != null) {
            a.cancel();
            animator.setupStartValues();
            viewAnimators.remove(view);
        }

        // Drops the view's animator from the map shortly after it has run
        ValueAnimator delayedAnim = ValueAnimator.ofFloat(0, 1)
                .setDuration(animator.getDuration() + 100);
        // The timer uses the clone's own duration plus 100 ms; animateViews later applies the
        // set's duration to the clone, so the removal follows the template's timing, not the
        // set's.
        delayedAnim.addListener(new RemoveViewAfterAnimation(this, view));
        delayedAnim.start();
        // Not started here; animateViews starts it as part of its set.
        viewAnimators.put(view, animator);
        return animator;
    }

    /**
     * Children other than fullscreenView get state 2 when showing and 4 when hiding;
     * fullscreenView gets 1 when showing and 3 when hiding.
     */
    public final void animateViews(boolean visible, ViewGroup container, View fullscreenView, long duration) {
        // Cancelling first stops the old animators and fires the end listener before the set is
        // replaced.
        if (animatorSet.isStarted()) {
            animatorSet.cancel();
        }
        animators.clear();
        // A new set each time keeps the previous call's animators out of playTogether.
        animatorSet = new AnimatorSet();

        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child != fullscreenView) {
                    Animator a = animateView(child, visible ? 2 : 4);
                    animators.add(a);
                }
            }

            // Both branches animate fullscreenView after the children, so its animator is always
            // last in the list.
            if (fullscreenView != null) {
                Animator a = animateView(fullscreenView, !visible ? 3 : 1);
                animators.add(a);
            }
        } else if (fullscreenView != null) {
            Animator a = animateView(fullscreenView, !visible ? 3 : 1);
            animators.add(a);
        }

        // The set's duration is applied to every child animator and overrides the durations the
        // templates carried.
        animatorSet.setStartDelay(0);
        animatorSet.setDuration(duration);
        animatorSet.playTogether(animators);
        // Set before start: a hide makes it false at once, and a show keeps it true until the
        // listener's onAnimationEnd.
        animating = visible;
        animatorSet.addListener(listener);
        animatorSet.setInterpolator(interpolator);
        animatorSet.start();
    }
}
