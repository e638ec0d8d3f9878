/*
 * Keeps a resolved activity only when isExcludedPackage accepts its package name; it filters the
 * email targets.
 */
package app.export

import android.content.pm.ResolveInfo
import app.share.ChooserIntents

internal object SocialPackageFilter : Function1<ResolveInfo, Boolean> {

    override fun invoke(p1: ResolveInfo): Boolean {
        return ChooserIntents.ChooserIntentBuilder.isExcludedPackage(p1.activityInfo.packageName)
    }
}
