/*
 * Builds a new circular interpolator on every call: IN and OUT each get their own curve, while
 * INOUT and any other value get the in-out curve.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class CircularEaseFactory implements InterpolatorFactory {
    @Override
    public final Interpolator create(EaseType type) {
        switch (type) {
            case IN:
                return new CircularEaseInInterpolator();
            case OUT:
                return new CircularEaseOutInterpolator();
            case INOUT:
            default:
                return new CircularEaseInOutInterpolator();
        }
    }
}
