/*
 * Turns a single INKSPACE_INIT broadcast into the result of a suspended coroutine. On status 1 it
 * resumes the continuation with inkSpace, and otherwise with the CloudError the broadcast carried,
 * then unregisters itself from LocalBroadcasts. The caller must set inkSpace before the broadcast
 * arrives.
 */
package migration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import app.broadcast.LocalBroadcasts
import com.renreria.zushi.CloudInkSpace
import com.renreria.zushi.api.CloudError
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class InkSpaceInitReceiver(private val continuation: Continuation<CloudInkSpace>) : BroadcastReceiver() {

    /**
     * If this is still unset when success arrives, reading it throws instead of resuming.
     */
    lateinit var inkSpace: CloudInkSpace

    override fun onReceive(context: Context, intent: Intent) {
        if ("renreria.zushi.intent.action.INKSPACE_INIT" != intent.action) {
            return
        }

        val status = intent.getIntExtra("SERVICE_STATUS", 0)
        if (status == 1) {
            continuation.resume(inkSpace)
        } else {
            var error = intent.getParcelableExtra<Parcelable>("ERROR_CODE") as? CloudError
            // A failure broadcast without an ERROR_CODE extra still fails, using UNEXPECTED_ERROR.
            if (error == null) {
                error = CloudError.UNEXPECTED_ERROR
                error.fillInStackTrace()
                error.setMessage("Failed to initialize CloudInkSpace")
            }
            if (error.errorCode == 5001) {
                // an already initialized ink space counts as success
                continuation.resume(inkSpace)
            } else {
                continuation.resumeWithException(error)
            }
        }

        // Unregistering after the first matching broadcast keeps the continuation from being
        // resumed twice.
        LocalBroadcasts.getInstance(context).unregisterReceiver(this)
    }

}
