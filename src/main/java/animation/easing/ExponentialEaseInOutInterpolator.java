/*
 * Below t=0.5 it doubles t and halves the ease-in curve; from 0.5 on it maps t to 2t−1 and returns
 * 1 − 0.5·2^(−10t), so t=0.5 gives 0.5.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class ExponentialEaseInOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        if (t < 0.5f) {
            t *= 2;
            return 0.5f * (float) Math.pow(2, 10 * (t - 1));
        } else {
            t = t * 2 - 1;
            return 0.5f * (float) (-Math.pow(2, -10 * t) + 2);
        }
    }
}
