package animation.easing;

import android.view.animation.Interpolator;

/**
 * Easing equation function for a sinusoidal (sin(t)) easing in/out: acceleration
 * until halfway, then deceleration.
 */
public final class SineInOutInterpolator implements Interpolator {

    @Override
    public final float getInterpolation(float t) {
        // Equals (1 - cos(πt)) / 2: t = 0 gives 0, 0.5 gives 0.5, and 1 gives 1.
        return (float) (Math.cos(Math.PI * (t + 1)) / 2) + 0.5f;
    }
}
