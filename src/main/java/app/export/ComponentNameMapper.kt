/*
 * Builds an explicit component from a resolved activity's package name and activity class name.
 */
package app.export

import android.content.ComponentName
import android.content.pm.ResolveInfo

internal object ComponentNameMapper : Function1<ResolveInfo, ComponentName> {
    override fun invoke(p1: ResolveInfo): ComponentName {
        return ComponentName(p1.activityInfo.packageName, p1.activityInfo.name)
    }
}
