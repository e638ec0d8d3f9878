/*
 * A predicate over activity info that keeps only activities that are both exported and enabled,
 * the ones another app may start; null is rejected. It holds no state, so the single INSTANCE
 * serves every caller.
 */
package app.imports;

import android.content.pm.ActivityInfo;

import kotlin.jvm.functions.Function1;

/**
 * Keeps the camera activities that other apps may start.
 */
public final class CameraActivityFilter implements Function1<ActivityInfo, Boolean> {
    public static final CameraActivityFilter INSTANCE = new CameraActivityFilter();

    private CameraActivityFilter() {
    }

    @Override
    public Boolean invoke(ActivityInfo activityInfo) {
        return activityInfo != null && activityInfo.exported && activityInfo.enabled;
    }
}
