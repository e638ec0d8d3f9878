/*
 * Exponential ease-in, 2^(10(t−1)); t=1 gives 1, and t=0 gives 2^−10, about 0.001.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class ExponentialEaseInInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        return (float) Math.pow(2, 10 * (t - 1));
    }
}
