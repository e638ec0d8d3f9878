/*
 * Runs the forced-update check end to end against the local test servers. A version file served by
 * AppDataServer names the minimum app version, VersionGate fetches it and stores it through the
 * preferences service, and ForceUpdateManager shows a non-cancelable dialog when
 * updateRequiredView turns true. setUp wires the manager to the application, checkWithMinimum
 * drives one check and waits for the stored answer, and each test then reads the dialog state.
 */
package app.forceupdate

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import android.widget.TextView
import app.ui2.EulaFragment
import app.ui2.ResultObserver
import com.renreria.bamboopapertab.EulaActivity
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import server.AppDataServer
import server.LocalServers
import java.io.File

/** The forced update: the blocking update dialog when the app-data server asks for a newer version. */
@RunWith(RobolectricTestRunner::class)
class ForceUpdateTest {
    private lateinit var manager: ForceUpdateManager
    private lateinit var monitor: AppNetworkMonitor

    @Before
    fun setUp() {
        // The servers start before any request is made. The version file that AppDataServer serves
        // is chosen later, per test, through its system property.
        LocalServers.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Puts the WorkManager test instance in place for this application before any component
        // can use WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // joined as the application joins its own, with the network monitor of a fresh process
        monitor = AppNetworkMonitor(app)
        manager = ForceUpdateManager(
            VersionGate(app.getSystemService("IPrefsManager") as VersionPreferences, RetrofitAppDataStore(), monitor),
            android.support.v4.media.ResourceParser.cloudService(app))
        // Lets the manager follow the lifecycles of the activities, including the EulaActivity
        // that each check starts.
        app.registerActivityLifecycleCallbacks(manager.callbacks)
        // Observing forever keeps updateRequiredView active for the whole test without a lifecycle
        // owner.
        manager.gate.updateRequiredView.observeForever(ResultObserver(manager, 6))
    }

    @After
    fun tearDown() {
        // Clearing the property keeps one test's version file from being served to the next test.
        // onAppStop stops the monitor that checkWithMinimum started.
        System.clearProperty(AppDataServer.FILE_PROPERTY)
        monitor.onAppStop()
    }

    private fun checkWithMinimum(version: String): EulaActivity {
        // The JSON names the minimum Android version under the app's key, and the file's path
        // reaches the server through the system property.
        val file = File.createTempFile("app-versions", ".json")
        file.writeText("""{"bamboo_paper": {"android": "$version"}}""")
        System.setProperty(AppDataServer.FILE_PROPERTY, file.path)
        val intent = Intent(ApplicationProvider.getApplicationContext(), EulaActivity::class.java)
            .putExtra("eula_fragment_terms", EulaFragment.EulaType.TERMS_OF_USE)
        val activity = Robolectric.buildActivity(EulaActivity::class.java, intent).setup().get()
        // The process comes to the foreground (ProcessLifecycleOwner's start on a device), and the
        // network monitor, started next, reports the device online.
        manager.lifecycleObserver.onStart(ProcessLifecycleOwner.get())
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        monitor.onAppStart()
        // The answer is fetched off the main thread and kept as the last required version.
        val prefs = activity.application.getSystemService("IPrefsManager") as VersionPreferences
        // Polls up to 100 times, 50 ms apart (about five seconds). Each round idles the main
        // looper so that results posted back to it are delivered, and the loop stops as soon as
        // the stored version matches.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (prefs.getStoredVersion() == version) break
            Thread.sleep(50)
        }
        // A last idle delivers anything posted after the value was stored. If the loop ran out,
        // the assertion fails and shows the stored value.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(version, prefs.getStoredVersion())
        return activity
    }

    @Test
    fun aHigherMinimumShowsTheBlockingDialogThatLeadsToTheStore() {
        // 99.0.0 is above the app's own version, so the gate reports that an update is required.
        val activity = checkWithMinimum("99.0.0")

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.force_update_dialog_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // A non-cancelable dialog is not dismissed by back or by a touch outside it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric only records the started intent, so the store link is read from the next
        // started activity's data.
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aLowerMinimumShowsNothing() {
        // 0.9.0 is below the app's version, so no dialog is shown and the LiveData holds false
        // rather than null; the !! would throw on null.
        checkWithMinimum("0.9.0")

        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(manager.gate.updateRequiredView.value!!)
    }
}
