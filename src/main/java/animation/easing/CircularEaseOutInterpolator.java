/*
 * Circular ease-out, √(1 − (t−1)²); the shift by −1 makes t=0 give 0 and t=1 give 1.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class CircularEaseOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        t = t - 1;
        return (float) Math.sqrt(1 - t * t);
    }
}
