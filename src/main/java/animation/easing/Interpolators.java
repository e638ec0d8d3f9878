/*
 * Hands out interpolators by curve family and direction. The factory for each family is built on
 * first use and then kept in a shared static map keyed by EaseFunction. Every call, cached or not,
 * still creates a new interpolator.
 */
package animation.easing;

import android.view.animation.Interpolator;

import java.util.HashMap;

public final class Interpolators {

    public static final HashMap cache = new HashMap();

    public static Interpolator getInterpolator(EaseType type, EaseFunction function) {
        InterpolatorFactory f = (InterpolatorFactory) cache.get(function);

        if (f != null) {
            return f.create(type);
        }

        switch (function) {
            case QUADRATIC:
                f = new QuadraticEaseFactory();
                break;
            case CIRCULAR:
                f = new CircularEaseFactory();
                break;
            case CUBIC:
                f = new CubicEaseFactory();
                break;
            case EXPONENTIAL:
                f = new ExponentialEaseFactory();
                break;
            case SIN:
                f = new SineEaseFactory();
                break;
        }

        // Stored so the next request for this family skips the switch.
        cache.put(function, f);
        return f.create(type);
    }
}
