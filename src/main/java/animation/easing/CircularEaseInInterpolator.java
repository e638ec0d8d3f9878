/*
 * Circular ease-in, 1 − √(1 − t²); t=0.5 gives about 0.134.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class CircularEaseInInterpolator implements Interpolator {

    @Override
    public final float getInterpolation(float t) {
        return 1 - (float) Math.sqrt(1 - t * t);
    }
}
