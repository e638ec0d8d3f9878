/*
 * Builds a dotted key from an activity's package and class names.
 */
package app.share

import android.content.pm.ResolveInfo

object ComponentNameFormatter {

    fun format(resolveInfo: ResolveInfo) =
        resolveInfo.activityInfo.packageName + "." +
            resolveInfo.activityInfo.name
}
