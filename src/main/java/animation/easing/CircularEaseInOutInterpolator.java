/*
 * Doubles t, then squeezes the ease-in arc into 0..0.5 for the first half and the ease-out arc
 * into 0.5..1 for the second.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class CircularEaseInOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        t *= 2;
        if (t < 1)
            return -0.5f * ((float) Math.sqrt(1 - t * t) - 1);
        else {
            t = t - 2;
            return 0.5f * ((float) Math.sqrt(1 - t * t) + 1);
        }
    }
}
