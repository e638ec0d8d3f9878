package app.share

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import com.renreria.bamboopapertab.intent.IntentChooserBroadcastReceiver

/**
 * Builds share and save chooser intents and lists candidate activities; all helpers sit on the
 * companion.
 */
abstract class ChooserIntents {

    companion object ChooserIntentBuilder {

        /**
         * Reads back the label that putLabel stores under the same extra key.
         */
        val labelExtractor: (Intent) -> String? = { intent ->
            intent.getStringExtra("com.renreria.bamboopapertab.meta.label")
        }

        private val excludedPackages =
            listOf(
                // known package name prefixes to exclude from chooser
                "com.fujitsu.mobile_phone.screenmemo",
                // internal android intent forwarding service
                "com.android.internal.app.ForwardIntentToManagedProfile",
                // internal android intent forwarding service
                "com.android.internal.app.ForwardIntentToUserOwner",
                // internal android intent forwarding service
                "com.android.internal.app.ForwardIntentToParent",
                // blocking exporting to ourselves
                "com.renreria.bamboopapertab.BookActivity",
            )

        /**
         * Prefix match against an activity class name, so both package prefixes and full class
         * names in the list work.
         */
        fun isExcludedPackage(name: String) =
            excludedPackages
                .any { excludedPrefix -> name.startsWith(excludedPrefix) }

        fun putLabel(intent: Intent, activityInfo: ActivityInfo, packageManager: PackageManager) {
            intent.putExtra(
                "com.renreria.bamboopapertab.meta.label",
                activityInfo.loadLabel(packageManager).toString(),
            )
        }

        /**
         * Creates a chooser intent with more properties to fine-tune before the chooser is displayed
         * than the standard [Intent.createChooser].
         */
        fun createChooserIntent(
            context: Context,
            chooserAction: ChooserAction,
            chooserMimeType: ChooserMimeType,
            chooserRequestInt: Int,
            chooserTitle: String?,
            bundle: Bundle,
            initialIntents: List<Intent>,
            replacementIntents: Bundle,
            excludeComponents: List<ComponentName>,
            flags: Int,
        ): Intent {
            // Create intent we want to show in chooser
            val intent = Intent(chooserAction.string)
                .setType(chooserMimeType.string)
                .apply {
                    putExtras(bundle)
                    // Flags go on both the target intent and the chooser itself.
                    addFlags(flags)
                }

            var initialIntentsWithExtrasIfNeeded = initialIntents

            // An implicit save of an image type also offers a gallery pick entry besides the
            // caller's intents.
            if (
                chooserAction == ChooserAction.PURPOSE_SAVE_IMPLICIT &&
                chooserMimeType.isImage
            ) {
                val pickIntent =
                    Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    )

                pickIntent.type = "image/*"

                // Adding to a List creates a new list, so the caller's initialIntents is never
                // modified.
                initialIntentsWithExtrasIfNeeded += pickIntent
            }

            // Create chooser dialog
            return createChooser(context, chooserRequestInt, intent, chooserTitle).apply {
                // used to overwrite any settings in reused intents composed above with default ones when
                // presenting chooser
                putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, replacementIntents)
                // don't allow certain apps to be on the list
                putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponents.toTypedArray())
                putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntentsWithExtrasIfNeeded.toTypedArray())
                // never auto launch if there is only single app available, forces to always display chooser
                putExtra("android.intent.extra.AUTO_LAUNCH_SINGLE_CHOICE", false)
                addFlags(flags)
            }
        }

        /**
         * Creates a chooser intent whose target is the last of [initialIntents], or a new intent for
         * the given action and mime type if there are none.
         */
        fun createChooserIntentWithDefaults(
            context: Context,
            chooserAction: ChooserAction,
            chooserMimeType: ChooserMimeType,
            chooserRequestInt: Int,
            chooserTitle: String? = null,
            bundle: Bundle = Bundle(),
            initialIntents: List<Intent> = emptyList(),
            flags: Int = 0,
        ): Intent {
            // Create intent we want to show in chooser
            val intent =
                if (initialIntents.isNotEmpty()) {
                    // Extras and flags are added to the caller's own last intent, which becomes
                    // the chooser target.
                    initialIntents.last()
                } else {
                    Intent(chooserAction.string).setType(chooserMimeType.string)
                }.apply {
                    putExtras(bundle)
                    addFlags(flags)
                }

            val initialIntentsWithExtrasIfNeeded =
                if (initialIntents.isNotEmpty()) {
                    // Drops the target from the extra list so it is not shown twice; three intents
                    // give one target and two initial intents, one gives none.
                    initialIntents.slice(0 until initialIntents.lastIndex)
                } else {
                    initialIntents
                }

            // Create chooser dialog
            return createChooser(context, chooserRequestInt, intent, chooserTitle).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntentsWithExtrasIfNeeded.toTypedArray())
                // used to overwrite any settings in reused intents composed above with default ones
                // when presenting chooser
                putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, Bundle())
                addFlags(flags)
            }
        }

        private fun createChooser(
            context: Context,
            chooserRequestInt: Int,
            intent: Intent,
            title: String?,
        ): Intent {
            // From API 22 the chosen component is reported through the broadcast receiver, tagged
            // with chooserRequestInt; older releases get a plain chooser.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                val broadcastIntent =
                    Intent(context, IntentChooserBroadcastReceiver::class.java).apply {
                        putExtra("com.renreria.bamboopapertab.chooser.requestInt", chooserRequestInt)
                    }

                // Android 12 (API 31) requires set flags for immutability / mutability explicitly
                val pendingIntent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            broadcastIntent,
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        )
                    } else {
                        // FLAG_UPDATE_CURRENT swaps the extras of an existing PendingIntent with
                        // request code 0, so the latest requestInt is delivered.
                        PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    }

                Intent.createChooser(intent, title, pendingIntent.intentSender)
            } else {
                Intent.createChooser(intent, title)
            }
        }

        fun queryChooserActivities(
            context: Context,
            chooserAction: ChooserAction,
            chooserMimeType: ChooserMimeType,
            isSend: Boolean,
        ): List<Intent> {
            val intent =
                Intent(chooserAction.string)
                    .setType(chooserMimeType.string)
            val activities = context.packageManager.queryIntentActivities(intent, 64 * 1024)

            // Entries sharing a package and class are dropped before filtering; each survivor gets
            // an explicit component and a display label.
            return activities
                .asSequence()
                .distinctBy(ComponentNameFormatter::format)
                .filterNot(ExcludedPackageFilter(isSend)::excludeBlocked)
                .map { resolveInfo ->
                    Intent(intent).apply {
                        setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                        putLabel(this, resolveInfo.activityInfo, context.packageManager)
                    }
                }
                .toList()
        }
    }
}
