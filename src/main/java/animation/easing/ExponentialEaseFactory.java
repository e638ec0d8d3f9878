/*
 * Builds a new exponential interpolator on every call: IN and OUT each get their own curve, while
 * INOUT and any other value get the in-out curve.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class ExponentialEaseFactory implements InterpolatorFactory {
    @Override
    public final Interpolator create(EaseType type) {
        switch (type) {
            case IN:
                return new ExponentialEaseInInterpolator();
            case OUT:
                return new ExponentialEaseOutInterpolator();
            case INOUT:
            default:
                return new ExponentialEaseInOutInterpolator();
        }
    }
}
