package app.forceupdate

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.ui2.EulaFragment
import com.renreria.bamboopapertab.EulaActivity
import com.renreria.bamboopapertab.R
import com.renreria.bamboopapertab.cloud.AppNetworkMonitor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.AppDataServer
import server.LocalServers
import ui.IndexedObserver
import java.io.File

/** Job 61: the blocking update dialog when the app-data server asks for a newer version. */
@RunWith(RobolectricTestRunner::class)
class ForceUpdateTest {
    private lateinit var manager: ForceUpdateManager

    @Before
    fun setUp() {
        LocalServers.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // joined as the application joins its own
        manager = ForceUpdateManager(
            VersionGate(app.getSystemService("IPrefsManager") as VersionPreferences, RetrofitAppDataStore(),
                AppNetworkMonitor.getInstance(app)),
            android.support.v4.media.a_2.c(app))
        app.registerActivityLifecycleCallbacks(manager.callbacks)
        manager.gate.updateRequiredView.observeForever(IndexedObserver(manager, 6))
    }

    private fun checkWithMinimum(version: String): EulaActivity {
        val file = File.createTempFile("app-versions", ".json")
        file.writeText("""{"bamboo_paper": {"android": "$version"}}""")
        System.setProperty(AppDataServer.FILE_PROPERTY, file.path)
        val intent = Intent(ApplicationProvider.getApplicationContext(), EulaActivity::class.java)
            .putExtra("eula_fragment_terms", EulaFragment.EulaType.TERMS_OF_USE)
        val activity = Robolectric.buildActivity(EulaActivity::class.java, intent).setup().get()
        runBlocking { manager.gate.checkServerMinAppVersion() }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun aHigherMinimumShowsTheBlockingDialogThatLeadsToTheStore() {
        val activity = checkWithMinimum("99.0.0")

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.force_update_dialog_title), shadowOf(dialog).title.toString())
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("market://details?id=${activity.packageName}", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aLowerMinimumShowsNothing() {
        checkWithMinimum("0.9.0")

        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(manager.gate.updateRequiredView.value!!)
    }
}
