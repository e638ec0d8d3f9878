/*
 * Runs list scrolling one frame at a time. fling and scrollToPosition set up a ProgressAnimator,
 * pick a scroll state and post this runnable on animation. run then advances the animator by
 * elapsed time, scrolls the position tracker by the change since the previous frame and reposts
 * until the animator is finished. State 3 is a velocity fling, states 0 to 2 scroll toward a child
 * position, and 4 marks the end. A position scroll that finishes or hits the tracker's limit
 * chains into a fling with the tracker's pending target. The end listener is cast to
 * ExtendedListView.FlingCallback, which is told when motion ends.
 */
package app.preview;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import animation.easing.ProgressAnimator;
import animation.easing.TanhInterpolator;
import animation.easing.VisibilityAnimationManager;
import com.renreria.bamboopapertab.view.ExtendedListView;

public final class ListFlingRunnable implements Runnable {
    public ListPositionTracker positionTracker;
    /**
     * Velocity of the movement.
     */
    public float velocity;
    /**
     * Interpolator of the fling animation.
     */
    public final TanhInterpolator scroller;
    public final LinearInterpolator interpolator;
    /**
     * Animator for scroll offset.
     */
    public final ProgressAnimator flingState;
    /**
     * Last offset read from the animator.
     */
    public int targetPosition;
    /**
     * Current scroll mode.
     */
    public int scrollState;
    public int initialOffset;
    public int startPosition;
    /**
     * Minimum animation duration.
     */
    public int minDuration;
    public int flingDistance;
    /**
     * Fling end listener
     */
    public FlingEndListener endListener;

    public ListFlingRunnable(ListPositionTracker positionTracker) {
        this.scroller = new TanhInterpolator();
        this.interpolator = new LinearInterpolator();
        this.flingState = new ProgressAnimator();
        this.positionTracker = positionTracker;
    }

    /**
     * Marks the animator finished and sets state 4, then resets the scroller back to steepness 1.
     * Posted callbacks are not removed here, so a run already posted still executes once, takes
     * its end branch and notifies the listener.
     */
    public void finish() {
        this.flingState.finished = true;
        this.scrollState = 4;
        this.scroller.steepness = 1.0F;
        this.scroller.reset();
    }

    /**
     * Does nothing while an animation is running unless a listener is given. A position with no
     * visible child, or a zero scroll distance, notifies the listener at once without animating.
     */
    public void scrollToPosition(int position, FlingEndListener listener) {
        if (this.flingState.finished || listener != null) {
            View targetView = this.positionTracker.getChildAtPosition(position);
            if (targetView == null) {
                if (listener != null) {
                    ((ExtendedListView.FlingCallback) listener).onFlingEnd();
                }

            } else {
                // Any pending frame is removed first, so only one frame loop drives the animator.
                this.positionTracker.listView.removeCallbacks(this);
                int scrollDistance = this.positionTracker.startScroll(position, position);
                if (scrollDistance != 0) {
                    // targetPosition is set to the animator's start value, so the first frame's
                    // step is just the interpolated change. The animation lasts minDuration and
                    // ends at the negated distance that startScroll returned.
                    this.targetPosition = 0;
                    this.flingState.start(0, -scrollDistance, this.minDuration,
                            this.scroller);
                    this.scrollState = 0;
                    this.endListener = listener;
                    this.positionTracker.listView.postOnAnimation(this);
                } else {
                    if (listener != null) {
                        ((ExtendedListView.FlingCallback) listener).onFlingEnd();
                    }

                }
            }
        }
    }

    /**
     * Start new fling operation based on inital velocity.
     *
     * @param initialVelocity Available gesture velocity.
     */
    public void fling(int initialVelocity, FlingEndListener listener) {
        // A zero velocity only calls finish, so the listener is neither stored nor notified.
        if (initialVelocity != 0) {
            this.positionTracker.listView.removeCallbacks(this);
            this.endListener = listener;
            this.targetPosition = initialVelocity;
            // Duration is twice the velocity's magnitude, with minDuration as the floor. For
            // example, 400 gives 800 ms, while 100 with a minDuration of 300 gives 300 ms.
            int duration = Math.max((int) Math.abs(2.0F * (float) initialVelocity), this.minDuration);
            this.flingState.start(initialVelocity, -initialVelocity, duration,
                    this.scroller);
            this.scrollState = 3;
            this.positionTracker.listView.postOnAnimation(this);
        } else {
            this.finish();
        }
    }

    @Override
    public void run() {
        // An empty adapter stops at once without notifying the end listener.
        int count = this.positionTracker.listView.getAdapter().getCount();
        if (count == 0) {
            this.velocity = 0.0F;
            this.finish();
        } else {
            // finished is read before the animator advances. On the frame where the animator
            // reaches its end, the final step is still scrolled and the end is handled on the next
            // frame.
            boolean finished = this.flingState.finished;
            int distance;
            if (!finished) {
                ProgressAnimator animator = this.flingState;
                int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - animator.startTime);
                if (timePassed < animator.duration) {
                    // durationInverse is 1/duration. For example, 200 ms into an 800 ms animation
                    // gives fraction 0.25, and current becomes from plus round(delta ×
                    // interpolation(0.25)).
                    float fraction = (float) timePassed * animator.durationInverse;
                    int delta = Math.round(animator.delta * animator.interpolator.getInterpolation(fraction));
                    animator.current = animator.from + delta;
                } else {
                    animator.current = animator.end;
                    animator.finished = true;
                }
            }

            // The step for this frame is the previous position minus the new one.
            distance = this.targetPosition - this.flingState.current;
            switch (this.scrollState) {
                case 0:
                case 1:
                    // If the tracker cannot scroll by this step, nothing scrolls this frame and
                    // the loop continues through the common tail. If scrollBy reports true, or the
                    // animator had already finished, the scroll ends and chains into a fling with
                    // pendingTarget.
                    if (this.positionTracker.canScrollBy(distance)) {
                        if (this.positionTracker.scrollBy(distance) || finished) {
                            this.velocity = 0.0F;
                            this.finish();
                            this.fling(this.positionTracker.pendingTarget, this.endListener);
                            return;
                        }

                        // Otherwise the position is recorded, the state moves to 2 and the next
                        // frame is posted directly, skipping the velocity and selection handling
                        // below.
                        this.targetPosition = this.flingState.current;
                        this.scrollState = 2;
                        this.positionTracker.listView.postOnAnimation(this);
                        return;
                    }
                    break;
                case 2:
                    if (this.positionTracker.scrollBy(distance) || finished) {
                        this.velocity = 0.0F;
                        this.finish();
                        this.fling(this.positionTracker.pendingTarget, this.endListener);
                        return;
                    }
                    break;
                case 3:
                    // A fling scrolls by the negated step and ignores scrollBy's result, so it
                    // always runs its full duration.
                    this.positionTracker.scrollBy(-distance);
                    break;
            }

            if (!finished) {
                this.targetPosition = this.flingState.current;
                int totalDistance = this.flingState.current - this.flingState.from;
                int totalTime = (int) (AnimationUtils.currentAnimationTimeMillis() - this.flingState.startTime);
                // The average speed since the start, in px/s and negated. For example, current
                // minus from equal to -300 after 150 ms gives a velocity of 2000.
                this.velocity = -(totalTime != 0 ? 1000.0F * ((float) totalDistance / totalTime) : 0.0F);
                if (this.endListener != null) {
                    FlingEndListener listener = this.endListener;
                    boolean userFling = this.scrollState == 2;
                    ExtendedListView listView = ((ExtendedListView.FlingCallback) listener).outer;
                    ProgressAnimator animator = listView.flingRunnable.flingState;
                    long timeLeft = animator.duration - (int) (AnimationUtils.currentAnimationTimeMillis() - animator.startTime);
                    // Outside state 2, when selection animation is enabled and the selection
                    // animator is not already running, a 250 ms animation starts on the selected
                    // view once 0 < timeLeft ≤ 250 ms.
                    if (!userFling && listView.selectionAnimationEnabled) {
                        VisibilityAnimationManager visibilityManager = listView.selectionAnimator;
                        if (!(visibilityManager.animating && visibilityManager.animatorSet.isRunning()) && timeLeft <= 250L && timeLeft > 0L) {
                            listView.selectionAnimator.animateViews(true, listView, listView.getViewAt(listView.selectedPosition), 250L);
                        }
                    }
                }

                this.positionTracker.listView.postOnAnimation(this);
            } else {
                // Velocity is zeroed before the listener hears of the end, and finish resets the
                // state afterwards.
                this.velocity = 0.0F;
                if (this.endListener != null) {
                    ((ExtendedListView.FlingCallback) this.endListener).onFlingEnd();
                }

                this.finish();
            }

        }
    }
}
