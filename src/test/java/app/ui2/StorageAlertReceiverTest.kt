/*
 * Each broadcast is sent through the app's local broadcaster while an info screen is in front, and
 * the alert it raises is read back as text and compared with the expected message. A fresh screen
 * is built for each broadcast, and the main looper is run before the newest dialog is taken.
 */
package app.ui2

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.broadcast.LocalBroadcasts
import com.renreria.bamboopapertab.InfoActivity
import com.renreria.bamboopapertab.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The storage alerts: the storage-space and corrupted-page broadcasts show their alerts over the screen in front. */
@RunWith(RobolectricTestRunner::class)
class StorageAlertReceiverTest {

    /**
     * Gives the message text of the newest dialog, which must be an alert that is showing; a
     * missing message view fails at the non-null assertion.
     */
    private fun alertFor(intent: Intent): String {
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        LocalBroadcasts.getInstance(activity).sendBroadcast(intent)
        // Runs the work the broadcast posted to the main looper, so the alert exists before it is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun eachBroadcastShowsItsAlert() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        assertEquals(context.getString(R.string.alert_low_storage_space),
            alertFor(Intent("com.renreria.bamboopapertab.FilePersistence.LOW_STORAGE_SPACE_BROADCAST")))
        assertEquals(context.getString(R.string.alert_insufficient_storage_space),
            alertFor(Intent("com.renreria.bamboopapertab.FilePersistence.INSUFFICIENT_STORAGE_SPACE_BROADCAST")))
        val corrupted = alertFor(Intent("com.renreria.bamboopapertab.PagePersistence.PAGE_CORRUPTED")
            .putExtra("image_corrupted", true))
        // The corrupted-page alert is only checked for containing the extra's value as text, not
        // for equality with a resource string.
        assertTrue(corrupted, corrupted.contains("Image corrupted : true"))
    }
}
