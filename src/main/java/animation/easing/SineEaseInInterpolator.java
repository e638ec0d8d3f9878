/*
 * Sine ease-in: one minus the cosine of t times a fixed factor; t=0 gives 0.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class SineEaseInInterpolator implements Interpolator {
    @Override
    public final float getInterpolation(float t) {
        return 1f - (float) Math.cos(1.5707963267948966 * t);
    }
}
