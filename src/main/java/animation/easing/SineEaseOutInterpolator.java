/*
 * Sine ease-out: the sine of t times the same factor the ease-in uses; t=0 gives 0.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class SineEaseOutInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        return (float) Math.sin(1.5707963267948966 * t);
    }
}
