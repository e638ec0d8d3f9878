/*
 * Holds shared easing-curve instances from the platform and AndroidX, so animations reuse one
 * object per curve instead of each creating its own.
 */
package animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public final class Interpolators {
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    /**
     * Fast-out-slow-in curve; the two fields below keep only its accelerating half or only its
     * decelerating half.
     */
    public static final FastOutSlowInInterpolator standardEasing = new FastOutSlowInInterpolator();
    public static final FastOutLinearInInterpolator accelerateEasing = new FastOutLinearInInterpolator();
    public static final LinearOutSlowInInterpolator decelerateEasing = new LinearOutSlowInInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
