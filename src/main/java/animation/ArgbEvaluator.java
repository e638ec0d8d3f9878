/*
 * Blends two packed ARGB colours for property animations: evaluate unboxes its Integer arguments
 * and passes them to interpolateArgb, which works on each channel separately. Red, green and blue
 * are converted to a roughly linear space with a 2.2 power before blending and converted back with
 * the inverse power afterwards, while alpha is blended directly.
 */
package animation;

import android.animation.TypeEvaluator;

import mathutil.Interpolation;

public final class ArgbEvaluator implements TypeEvaluator {
    /**
     * Holds no state, so one shared instance serves every animator.
     */
    public static final ArgbEvaluator instance = new ArgbEvaluator();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return ArgbEvaluator.interpolateArgb(fraction, (Integer) startValue, (Integer) endValue);
    }

    public static Integer interpolateArgb(float fraction, Integer startValue, Integer endValue) {
        int startInt = startValue;
        int endInt = endValue;

        float startA = (float) ((float) (startInt >> 24 & 255) / 255.0f);
        // Example: a red byte of 128 becomes 128/255 ≈ 0.502, and raised to 2.2 that is about
        // 0.22; alpha is only scaled to the 0–1 range.
        float startR = (float) Math.pow(((float) (startInt >> 16 & 255) / 255.0f), 2.2);
        float startG = (float) Math.pow(((float) (startInt >> 8 & 255) / 255.0f), 2.2);
        float startB = (float) Math.pow(((float) (startInt & 255) / 255.0f), 2.2);

        float endA = (float) ((float) (endInt >> 24 & 255) / 255.0f);
        float endR = (float) Math.pow(((float) (endInt >> 16 & 255) / 255.0f), 2.2);
        float endG = (float) Math.pow(((float) (endInt >> 8 & 255) / 255.0f), 2.2);
        float endB = (float) Math.pow(((float) (endInt & 255) / 255.0f), 2.2);

        float a = Interpolation.lerp(endA, startA, fraction, startA);
        float r = Interpolation.lerp(endR, startR, fraction, startR);
        float g = Interpolation.lerp(endG, startG, fraction, startG);
        float b = Interpolation.lerp(endB, startB, fraction, startB);

        // 0.4545… is 1/2.2, so this undoes the earlier power: 0.22 goes back to about 0.502, which
        // scales to 128 again.
        r = (float) Math.pow(r, 0.45454545454545453) * 255;
        g = (float) Math.pow(g, 0.45454545454545453) * 255;
        b = (float) Math.pow(b, 0.45454545454545453) * 255;

        return Math.round(a * 255) << 24 |
                (Math.round(Float.valueOf(r)) << 16) |
                (Math.round(Float.valueOf(g)) << 8) |
                Math.round(Float.valueOf(b));
    }
}
