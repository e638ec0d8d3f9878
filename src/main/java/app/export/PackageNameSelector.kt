/*
 * Keys a resolved activity by its package name, as distinctBy uses it.
 */
package app.export

import android.content.pm.ResolveInfo

internal object PackageNameSelector : Function1<ResolveInfo, String> {

    override fun invoke(p1: ResolveInfo): String {
        return p1.activityInfo.packageName
    }
}
