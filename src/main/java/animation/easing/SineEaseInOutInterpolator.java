/*
 * Half-cosine in-out, (1 − cos πt)/2; t=0.5 gives 0.5, and the curve is symmetric about that
 * midpoint.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class SineEaseInOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        return -0.5f * ((float) Math.cos(Math.PI * t) - 1);
    }
}
