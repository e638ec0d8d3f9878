/*
 * Expands to 2t − t²; t=0.5 gives 0.75.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class QuadraticEaseOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        return -t * (t - 2);
    }
}
