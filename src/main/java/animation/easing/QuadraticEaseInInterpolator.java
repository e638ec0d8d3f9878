/*
 * Quadratic ease-in, t²; t=0.5 gives 0.25.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class QuadraticEaseInInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        return t * t;
    }
}
