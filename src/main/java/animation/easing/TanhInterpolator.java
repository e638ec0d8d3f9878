/*
 * Tanh curve scaled so that, with offset 0, t=0 maps to 0 and t=1 maps to 1; reset sets scale to
 * 2.1, and steepness starts at 1.
 */
package animation.easing;

import android.view.animation.Interpolator;

/** Hyperbolic tangent interpolator.  */
public final class TanhInterpolator implements Interpolator {

    public float offset;
    public float scale;
    public float normalization;
    public float steepness = 1f;

    public TanhInterpolator() {
        reset();
    }

    /**
     * normalization is computed only here, so call this again after changing steepness; it
     * overwrites offset and scale but keeps steepness.
     */
    public final void reset() {
        offset = 0;
        scale = 2.1f;
        normalization = 1f / (float) (Math.tanh(steepness * (scale + offset)) - Math.tanh(steepness * offset));
    }

    @Override
    public final float getInterpolation(float t) {
        return (float) Math.tanh(steepness * (t * scale + offset)) * normalization;
    }
}
