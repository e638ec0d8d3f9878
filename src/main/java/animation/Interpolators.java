package animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public final class Interpolators {
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final t0.b_2 standardEasing = new t0.b_2();
    public static final t0.a_2 accelerateEasing = new t0.a_2();
    public static final t0.c_2 decelerateEasing = new t0.c_2();
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
}
