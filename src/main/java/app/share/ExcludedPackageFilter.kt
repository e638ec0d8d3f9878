package app.share

import android.content.pm.ResolveInfo

/**
 * Tells whether an activity belongs to one of the excluded packages, only when sending
 */
class ExcludedPackageFilter(private val isSend: Boolean) {
    /**
     * Matches the activity class name, not packageName; nothing is excluded unless sending.
     */
    fun excludeBlocked(resolveInfo: ResolveInfo) =
        if (isSend) {
            ChooserIntents.isExcludedPackage(resolveInfo.activityInfo.name)
        } else {
            false
        }
}
