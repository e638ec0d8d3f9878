/*
 * Cubic ease-out, (t−1)³ + 1; t=0.5 gives 0.875, so motion ends slow.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class CubicEaseOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        t = t - 1;
        return t * t * t + 1;
    }
}
