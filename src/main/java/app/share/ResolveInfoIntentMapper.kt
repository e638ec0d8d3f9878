/*
 * Turns a resolved activity into a LabeledIntent copy of the base intent, labelled and iconed from
 * that activity's package. ChooserIntents then adds a label through the package manager.
 */
package app.share

import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.ResolveInfo

class ResolveInfoIntentMapper(
    private val context: Context,
    private val intent: Intent
) : Function1<ResolveInfo, Intent> {

    override fun invoke(resolveInfo: ResolveInfo): Intent {
        return LabeledIntent(
            intent,
            resolveInfo.activityInfo.packageName,
            resolveInfo.labelRes,
            resolveInfo.activityInfo.iconResource
        ).apply {
            setPackage(resolveInfo.activityInfo.packageName)
            // Setting both package and class makes the intent explicit, so it opens only that
            // activity.
            setClassName(
                resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name
            )
            ChooserIntents.putLabel(
                this,
                resolveInfo.activityInfo,
                context.packageManager
            )
        }
    }
}
