/*
 * Checks the notices the launcher shows before it routes: one under the zh-rCN locale, and one
 * when Build reports a particular manufacturer and model. start builds the launcher and moves the
 * main looper five seconds ahead; click presses a button on the latest AlertDialog and drains the
 * looper. Refusing a notice finishes the activity. Accepting stores a preference flag: for the
 * locale notice this keeps it from showing again, and for the device notice the launcher goes on
 * to start its next activity.
 */
package com.renreria.bamboopapertab

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Looper
import android.widget.CheckBox
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** The start's notices: the regulation notice (Chinese locale) and the app-permission notice (Huawei device). */
@RunWith(RobolectricTestRunner::class)
class LauncherNoticesTest {

    private fun start(): LauncherActivity {
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Five seconds is past the launcher's delayed start, so its notice or next activity is in
        // place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        return activity
    }

    /**
     * Null when no AlertDialog has been shown since the last reset.
     */
    private fun notice(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** Dialog buttons deliver their click through the main looper. */
    private fun click(which: Int) {
        notice()!!.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun cancellingTheRegulationNoticeEndsTheApp() {
        val activity = start()
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun acceptedRegulationNoticeIsNotAskedAgain() {
        val first = start()
        click(DialogInterface.BUTTON_POSITIVE)
        // Acceptance is stored under this key in the launcher's preferences.
        assertTrue(first.prefsManager.prefs().getBoolean("chineseRegulationPermission", false))

        // Clears the recorded dialogs, so the null check below sees only what the second start
        // showed.
        ShadowAlertDialog.reset()
        start()
        assertNull(notice())
    }

    @Test
    fun huaweiPermissionNoticeRemembersConsentOrEndsTheApp() {
        // Build's fields are static finals; ReflectionHelpers overwrites them so the launcher
        // reads these values when it starts.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "HUAWEI")
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "CMR-W19")
        val refused = start()
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(refused.isFinishing)

        val accepted = start()
        // Ticks the dialog's checkbox before accepting.
        notice()!!.findViewById<CheckBox>(R.id.permission_check_box)!!.isChecked = true
        click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(accepted.prefsManager.prefs().getBoolean("huaweiAppPerimission", false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // With consent stored, the launcher goes on to start its next screen.
        assertNotNull(shadowOf(accepted).nextStartedActivity)
    }
}
