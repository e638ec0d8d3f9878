/*
 * start records the range, timing and curve in public fields; nothing here advances current or
 * sets finished back to true, so a caller has to step it.
 */
package animation.easing;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * Holds the state of an animation running from a start value over a delta.
 */
public final class ProgressAnimator {

    public static final AccelerateDecelerateInterpolator DEFAULT_INTERPOLATOR =
            new AccelerateDecelerateInterpolator();
    public int duration;
    public int from;
    public int end;
    public int current;
    public int delta;
    public float durationInverse;
    public Interpolator interpolator;
    public long startTime;
    public boolean finished;

    /**
     * Starts idle: finished stays true until start runs, and the curve defaults to
     * accelerate-decelerate.
     */
    public ProgressAnimator() {
        interpolator = DEFAULT_INTERPOLATOR;
        finished = true;
    }

    public final void start(int from, int delta, int duration, Interpolator interpolator) {
        this.interpolator = interpolator;
        this.duration = duration;
        // The reciprocal lets elapsed time be scaled by multiplying; a duration of 0 gives
        // Infinity rather than throwing.
        this.durationInverse = 1f / duration;
        this.delta = delta;
        this.from = from;
        // For example, from=100 and delta=−40 give end=60.
        this.end = from + delta;
        current = from;
        // Read from the animation clock, so elapsed time lines up with the framework's other
        // animations.
        startTime = AnimationUtils.currentAnimationTimeMillis();
        finished = false;
    }
}
