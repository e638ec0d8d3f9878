/*
 * Doubles t; the first half is 0.5·t², and the second shifts t by −1 and mirrors it, so an input
 * of 0.75 gives 0.875.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class QuadraticEaseInOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        t *= 2;
        if (t < 1)
            return 0.5f * t * t;
        else {
            t = t - 1;
            return -0.5f * ((t - 2) * t - 1);
        }
    }

}
