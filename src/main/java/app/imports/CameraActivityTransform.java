/*
 * Maps each resolved activity to its ActivityInfo. This sits between the package manager's query
 * for camera apps and the filter and intent factory, which both take ActivityInfo.
 */
package app.imports;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import kotlin.jvm.functions.Function1;

/**
 * Turns an activity that answers IMAGE_CAPTURE into its activity info.
 */
public final class CameraActivityTransform implements Function1<ResolveInfo, ActivityInfo> {
    public final Context context;

    public CameraActivityTransform(Context context) {
        this.context = context;
    }

    @Override
    public ActivityInfo invoke(ResolveInfo resolveInfo) {
        return resolveInfo.activityInfo;
    }
}
