/*
 * Exponential ease-out, 1 − 2^(−10t); t=0 gives 0, and t=1 gives about 0.999.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class ExponentialEaseOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        return -(float) Math.pow(2, -10 * t) + 1;
    }
}
