/*
 * Builds a new sine interpolator on every call: IN and OUT each get their own curve, while INOUT
 * and any other value get the in-out curve.
 */
package animation.easing;

import android.view.animation.Interpolator;

public final class SineEaseFactory implements InterpolatorFactory {
    @Override
    public final Interpolator create(EaseType type) {
        switch (type) {
            case IN:
                return new SineEaseInInterpolator();
            case OUT:
                return new SineEaseOutInterpolator();
            case INOUT:
            default:
                return new SineEaseInOutInterpolator();
        }
    }
}
