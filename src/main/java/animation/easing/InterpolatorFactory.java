/*
 * Creates one interpolator for a given ease direction within a single curve family.
 */
package animation.easing;

import android.view.animation.Interpolator;

public interface InterpolatorFactory {
    Interpolator create(EaseType easeType);
}
