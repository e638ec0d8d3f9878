/*
 * Builds the chooser intent that shares a list of files, giving each target app extras that suit
 * its kind. createShareIntent turns the files into uris and prepares one stream bundle and three
 * text bundles: plain, social with hashtag, and HTML email. It then picks one text bundle per
 * target through api24OptionsProvider. From API 24 the per-target bundles go to the chooser keyed
 * by package; before that each target intent gets its extras directly and the list is sorted by
 * label. For image types, the companion's gallery and print intents are added as extra targets.
 */
package app.export

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.N
import android.os.Build.VERSION_CODES.Q
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.text.Spanned
import app.share.ChooserAction
import app.share.ChooserIntents
import app.share.ChooserMimeType
import app.storage.PathResolver
import app.types.ExportTypes
import com.renreria.bamboopapertab.intent.export.ExportToGalleryActivity
import com.renreria.bamboopapertab.intent.export.PrintActivity
import java.io.File

class ShareIntentFactory(val pathResolver: PathResolver) {

    fun createShareIntent(
        context: Context,
        options: Bundle,
        nameId: Int,
        shareType: Int,
        chooserRequestCode: Int,
        chooserTitle: String,
        sharedFiles: List<File>
    ): Intent {

        // Each file is turned into a shareable uri by pathResolver, keeping list order.
        val fileUris = sharedFiles.map { pathResolver.fromFile(context, it) }

        // One uri goes in as a single parcelable; any other count, including zero, goes in as an
        // array list.
        val streamExtras = Bundle().apply {
            if (fileUris.size == 1) {
                putParcelable(Intent.EXTRA_STREAM, fileUris.single())
            } else {
                putParcelableArrayList(Intent.EXTRA_STREAM, ArrayList(fileUris))
            }
        }

        val subject = options.getString(EXTRA_EMAIL_SUBJECT)
        val text = options.getString(EXTRA_EXPORT_TEXT)
        val normalExtras = Bundle().apply {
            putString(Intent.EXTRA_TEXT, text)
            putString(Intent.EXTRA_TITLE, subject)
        }

        val socialSubject = options.getString(EXTRA_EMAIL_SUBJECT)
        val socialText = options.getString(EXTRA_EXPORT_TEXT)
        val socialExtras = Bundle().apply {
            putString(Intent.EXTRA_TEXT, socialText)
            putString(Intent.EXTRA_TITLE, socialSubject)
        }

        // listOfNotNull skips missing parts: text "Look" with hashtag "#art" gives "Look\n#art", a
        // hashtag alone gives "#art", and neither gives an empty string.
        val optimizedText = listOfNotNull(
            socialExtras.getString(Intent.EXTRA_TEXT),
            options.getString(EXTRA_EXPORT_HASHTAG)
        ).joinToString("\n")
        // Social targets get the text together with the hashtag.
        socialExtras.putString(Intent.EXTRA_TEXT, optimizedText)
        val mailText = options.getString(EXTRA_EMAIL_TEXT)
        // Mail text is read as HTML, with the legacy mode flag from API 24 and the single-argument
        // call before that; missing mail text leaves both email text extras null.
        val htmlText: Spanned? = when {
            mailText == null -> null
            SDK_INT >= N -> Html.fromHtml(mailText, Html.FROM_HTML_MODE_LEGACY)
            else -> Html.fromHtml(mailText)
        }
        val title2 = subject
        val emailExtras = Bundle().apply {
            putCharSequence(Intent.EXTRA_TEXT, htmlText)
            putCharSequence(Intent.EXTRA_HTML_TEXT, htmlText)
            putString(Intent.EXTRA_SUBJECT, title2)
        }

        // Components able to handle "mailto:" get the email extras
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:") }
        // Activities that answer a mailto: SENDTO are reduced to the first one per package, then
        // to those whose package isExcludedPackage accepts. These become the components that
        // receive emailExtras.
        val emailComponents = context.packageManager
            .queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY)
            .asSequence()
            .distinctBy(PackageNameSelector)
            .filter(SocialPackageFilter)
            .map(ComponentNameMapper)
            .toList()

        // Picks one target's text extras: an exact package and class match with an email component
        // comes first, then an exact package name in socialPackages, else the plain bundle.
        val api24OptionsProvider: (Intent) -> Bundle = { intent ->
            when {
                emailComponents.any {
                    it.packageName == intent.component?.packageName &&
                        it.className == intent.component?.className
                } -> emailExtras
                intent.component?.packageName in socialPackages -> socialExtras
                else -> normalExtras
            }
        }

        val targetIntent = if (SDK_INT >= N) {
            val intentWithComponentExportOptions = Bundle()
            val excludeFromChooser = mutableListOf<ComponentName>()
            // nameId and shareType are used as ordinals of ChooserAction and ChooserMimeType, so
            // each must be a valid index into those enums.
            ChooserIntents.ChooserIntentBuilder.queryChooserActivities(context, ChooserAction.values()[nameId], ChooserMimeType.values()[shareType], isSend = true)
                .forEach { targetIntent ->
                    val packageName = targetIntent.component?.packageName
                    val targetOptions = Bundle().apply {
                        putAll(streamExtras)
                        putAll(api24OptionsProvider.invoke(targetIntent))
                    }
                    // Bundles are keyed by package name, so when one package offers several
                    // activities, the last one queried sets that package's options.
                    intentWithComponentExportOptions.putBundle(packageName, targetOptions)
                    // The exclusion check is given the component's class name and relies on every
                    // queried intent carrying a component.
                    if (ChooserIntents.ChooserIntentBuilder.isExcludedPackage(targetIntent.component!!.className)) {
                        excludeFromChooser.add(targetIntent.component!!)
                    }
                }

            // Gallery and print appear only for image share types, and each carries the stream
            // extras directly.
            val initialIntents = if (ExportTypes.isImage(shareType)) {
                val galleryIntent = createExportToGalleryIntent(context, nameId, shareType)
                val printIntent = createPrintIntent(context, nameId, shareType)
                listOf(galleryIntent, printIntent).apply {
                    forEach {
                        it.putExtras(streamExtras)
                    }
                }
            } else {
                emptyList()
            }

            ChooserIntents.ChooserIntentBuilder.createChooserIntent(
                context, ChooserAction.values()[nameId], ChooserMimeType.values()[shareType], chooserRequestCode, chooserTitle, streamExtras,
                initialIntents, intentWithComponentExportOptions, excludeFromChooser, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } else {
            val targetIntents = ChooserIntents.ChooserIntentBuilder
                .queryChooserActivities(context, ChooserAction.values()[nameId], ChooserMimeType.values()[shareType], isSend = true).toMutableList()
            if (ExportTypes.isImage(shareType)) {
                val galleryIntent = createExportToGalleryIntent(context, nameId, shareType)
                targetIntents.add(galleryIntent)
                val printIntent = createPrintIntent(context, nameId, shareType)
                targetIntents.add(printIntent)
            }
            // Every target gets the stream uris plus its chosen text bundle; their keys do not
            // overlap, so neither putExtras call overwrites the other.
            targetIntents.forEach {
                it.putExtras(streamExtras)
                it.putExtras(api24OptionsProvider.invoke(it))
            }
            // Sorting by label places the added gallery and print entries among the queried
            // targets instead of after them.
            if (targetIntents.size > 1) {
                targetIntents.sortBy(ChooserIntents.labelExtractor)
            }
            ChooserIntents.ChooserIntentBuilder.createChooserIntentWithDefaults(
                context, ChooserAction.values()[nameId], ChooserMimeType.values()[shareType], chooserRequestCode, chooserTitle,
                streamExtras, targetIntents
            )
        }
        return targetIntent
    }

    companion object {

        private const val EXTRA_LABEL = "com.renreria.bamboopapertab.meta.label"
        private const val EXTRA_EMAIL_SUBJECT = "com.renreria.bamboopapertab.intentChooser.export.email.subject"
        private const val EXTRA_EMAIL_TEXT = "com.renreria.bamboopapertab.intentChooser.export.email.text"
        private const val EXTRA_EXPORT_TEXT = "com.renreria.bamboopapertab.intentChooser.export.text"
        private const val EXTRA_EXPORT_HASHTAG = "com.renreria.bamboopapertab.intentChooser.export.hashtag"

        /**
         * Matched by exact package name, not by prefix, so only these names receive socialExtras.
         */
        private val socialPackages = listOf(
            "com.facebook.katana",
            "com.facebook.lite",
            "com.twitter",
            "com.instagram",
            "com.tumblr"
        )

        /**
         * Builds the explicit intent to ExportToGalleryActivity and stores its label in
         * EXTRA_LABEL. From API 29 the plain intent is returned. Earlier versions wrap it in a
         * LabeledIntent that shows the first image picker's package, label and icon, falling back
         * to this app's own. setClassName still routes the wrapped intent to
         * ExportToGalleryActivity.
         */
        fun createExportToGalleryIntent(
            context: Context, nameId: Int, fileType: Int
        ): Intent {
            val i = Intent(context, ExportToGalleryActivity::class.java).apply {
                action = ChooserAction.values()[nameId].string
                type = ExportTypes.mimeType(fileType)
            }
            val info = i.resolveActivityInfo(context.packageManager, 0)
            var label: CharSequence? = info.loadLabel(context.packageManager)
            if (SDK_INT >= Q) {
                i.putExtra(EXTRA_LABEL, label)
                return i
            }
            // return@label null leaves the run block when no activity handles an image
            // ACTION_PICK, which selects the fallback Triple from this app's own activity.
            val (packageName, labelResource, iconResource) = run label@{
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    .apply { type = "image/*" }
                val availableGalleries =
                    context.packageManager.queryIntentActivities(
                        intent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    )
                val resolveInfo = availableGalleries.firstOrNull() ?: return@label null
                // The picker's label replaces the default, so EXTRA_LABEL matches what the
                // LabeledIntent shows.
                label = resolveInfo.activityInfo.loadLabel(context.packageManager).toString()
                Triple(
                    resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.applicationInfo.labelRes,
                    resolveInfo.activityInfo.applicationInfo.icon
                )
            } ?: Triple(context.packageName, info.labelRes, info.getIconResource())
            val labeledIntent = LabeledIntent(
                i,
                packageName, labelResource,
                iconResource
            ).apply {
                `package` = i.`package`
                setClassName(context.packageName, ExportToGalleryActivity::class.java.name)
                putExtra(EXTRA_LABEL, label)
            }
            return labeledIntent
        }

        /**
         * Builds the same explicit intent and label extra as the gallery intent, but for
         * PrintActivity and on every API level, without a LabeledIntent.
         */
        fun createPrintIntent(context1: Context, nameId: Int, fileType: Int): Intent {
            val intent = Intent(context1, PrintActivity::class.java).apply {
                action = ChooserAction.values()[nameId].string
                type = ExportTypes.mimeType(fileType)
            }
            val info = intent.resolveActivityInfo(context1.packageManager, 0)
            intent.putExtra(EXTRA_LABEL, info.loadLabel(context1.packageManager))

            return intent
        }
    }
}
