/*
 * Saves every uri into the directory that the activity's pathResolver returns, giving each uri the
 * same MIME type. It throws an IOException when saveAllToFiles reports failure, so the error
 * surfaces through the Action that runs it.
 */
package app.export

import android.net.Uri
import io.reactivex.functions.Action as RunnableTask
import app.share.saveAllToFiles
import com.renreria.bamboopapertab.intent.export.ExportToGalleryActivity
import java.io.IOException

class MediaInsertTask(
    private val activity: ExportToGalleryActivity,
    private val uris: List<Uri>,
    private val mimeType: String
) : RunnableTask {

    override fun run() {
        val targetDirectory = activity.pathResolver.getExternalDir(activity)
        val mimeTypes = Array(uris.size) { mimeType }
        if (!saveAllToFiles(activity, uris.toTypedArray(), mimeTypes, targetDirectory)) {
            throw IOException("Failed to insert uris in media store")
        }
    }
}
