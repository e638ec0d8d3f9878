/*
 * Tests the cloud settings screen for a user who is registered and signed in before each test. The
 * setup clears process-wide singletons, starts the local servers and a test WorkManager, and
 * registers a fresh account. It then passes the returned tokens through the sign-in callback and
 * the activity result, drains the main looper and consumes the pending logout event, so each test
 * starts signed in with no event pending. signOutWith stores a one-notebook library, answers the
 * sign-out dialog with a chosen button, and polls until a logout event arrives. The other tests
 * relaunch the settings activity, or reach it from the library or the launcher.
 */
package com.renreria.bamboopapertab

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import api.callback.ApiCallback
import api.common.ApiError
import api.response.ApiResponse
import api.response.ApiSuccessResult
import app.auth.LoginEvent
import app.auth.nimbus.NimbusAuthenticator
import app.auth.nimbus.TokenCallbackWrapper
import app.cloud.nimbus.NimbusCloudService
import app.ink.NotebookFactory
import app.ink.NotebookList
import app.storage.DataPersistence
import app.torvelia.StyleManager
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import server.LocalServers
import java.util.UUID

/** Signing out, the sync settings and the dashboard link: the cloud settings screen of a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class InkSpaceSettingsTest {
    /**
     * Built in signIn from the application context; the tests read its login state and its
     * logoutEvents.
     */
    private lateinit var cloud: NimbusCloudService

    @Before
    fun signIn() {
        // the process-wide instances of an earlier test hold that test's application
        app.cloud.nimbus.NimbusCloudAuthentication.instance = null
        app.prefs2.TokenStore.instance = null
        app.prefs2.SyncPreferences.instance = null
        // These two singletons are cleared by reflection on their private static field named
        // instance; if either class has no such field, getDeclaredField throws and setup fails.
        for (owner in listOf(app.cloud.nimbus.UserStorageProvider::class.java, com.renreria.bamboopapertab.cloud.AppNetworkMonitor::class.java)) {
            owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Started before the cloud service is built and before the registration request below is
        // sent.
        LocalServers.start()
        // Installs WorkManager's test instance, so code that enqueues work finds an initialised
        // WorkManager.
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        cloud = android.support.v4.media.ResourceParser.cloudService(ApplicationProvider.getApplicationContext())
        // A random UUID in the address makes each registration a new account, so repeated runs
        // never meet an existing user; blockingGet waits for the answer and body()!! stops setup
        // if it has no body.
        val tokens = NimbusAuthenticator.tokenRepository.service
            .register(SignUpRequest("settings-${UUID.randomUUID()}@mail.example", "JP", "ja", "Kenji", "Sato", "Secret#2024x"))
            .blockingGet().body()!!
        // what the sign-in screen does with the server's answer, then what the caller does with its result
        TokenCallbackWrapper(object : ApiCallback<ApiSuccessResult> {
            override fun onSuccess(result: ApiSuccessResult) {}

            override fun onError(error: ApiError, response: ApiResponse?) {}
        }).onSuccess(tokens)
        // Delivers an activity result with no Intent data; the idle that follows runs whatever it
        // posted to the main looper.
        cloud.handleActivityResult(65355, 65356, null)
        idle()
        // taken by the screen that started the sign-in
        cloud.logoutEvents.value?.consume()
        // Precondition for every test: if this fails, the sign-in steps above did not take.
        assertTrue(cloud.isLoggedIn())
    }

    @Test
    fun signOutKeepingTheNotebooks() {
        // The neutral button signs out but keeps the stored library, so the one notebook titled
        // Diary is still there.
        assertEquals(listOf("Diary"), signOutWith(DialogInterface.BUTTON_NEUTRAL))
        // Plain LOGOUT, rather than LOGOUT_AND_RESET_CONTENT, marks a sign-out that kept the
        // content.
        assertEquals(LoginEvent.LOGOUT, cloud.logoutEvents.value?.data)
    }

    @Test
    fun signOutDeletingTheNotebooks() {
        // one fresh notebook in place of the user's
        assertEquals(listOf(StyleManager.getInstance(ApplicationProvider.getApplicationContext()).defaultStyle.title),
            signOutWith(DialogInterface.BUTTON_POSITIVE))
        // The positive button reports the reset variant of the event.
        assertEquals(LoginEvent.LOGOUT_AND_RESET_CONTENT, cloud.logoutEvents.value?.data)
    }

    @Test
    fun syncSettingsSurviveARestart() {
        // Both switches are turned off on one instance and read back on a new instance after
        // finish, so the values must come from stored settings and not from view state.
        var activity = launch()
        activity.findViewById<SwitchCompat>(R.id.ink_space_settings_cell_sync_switch)!!.isChecked = false
        activity.findViewById<SwitchCompat>(R.id.ink_space_settings_sync_switch)!!.isChecked = false
        activity.finish()

        activity = launch()
        assertFalse(activity.findViewById<SwitchCompat>(R.id.ink_space_settings_sync_switch)!!.isChecked)
        assertFalse(activity.findViewById<SwitchCompat>(R.id.ink_space_settings_cell_sync_switch)!!.isChecked)
        // The service's own settings agree with the switches.
        assertFalse(cloud.getSyncSettings().syncEnabled)
    }

    @Test
    fun dashboardLinkOpensItsWebAddress() {
        // the settings screen as the library's cloud button opens it
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        idle()
        library.findViewById<android.view.View>(R.id.library_toolbar_btn_inkspace)!!.performClick()
        // Robolectric records a started Intent instead of launching it; nextStartedActivity
        // removes it, so the settings activity can be built from that exact Intent.
        val settings = shadowOf(library).nextStartedActivity
        assertEquals(InkSpaceSettingsActivity::class.java.name, settings.component?.className)
        val activity = Robolectric.buildActivity(InkSpaceSettingsActivity::class.java, settings).setup().get()
        idle()
        // The dashboard entry must hand off to a viewer: ACTION_VIEW, with the link string
        // resource as its data.
        activity.findViewById<android.view.View>(R.id.ink_space_settings_inkspace)!!.performClick()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.ink_space_view_dashboard_link), opened.dataString)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneTheLibrarysCloudButtonOpensTheSettings() {
        val app = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Marks the first run as done and stores a last-run version, so the launcher goes to the
        // library and not to the introduction.
        app.getSharedPreferences(app.packageName + ".pref", 0).edit().putBoolean("firstRun", false).putInt("lastRunAppVersion", 1).commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // idleFor moves the main looper's clock forward five seconds, past the launcher's delayed
        // routing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5))
        val library = Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        idle()
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(library.findViewById<android.view.View>(R.id.library_toolbar_btn_inkspace)!!.performClick())
        assertEquals(InkSpaceSettingsActivity::class.java.name, shadowOf(library).nextStartedActivity.component?.className)
    }

    /** The titles of the library's notebooks after signing out. */
    private fun signOutWith(button: Int): List<String?> {
        // The persistence service is looked up by a custom system service name; the cast fails if
        // the application does not supply it.
        val library = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService("dataPersistenceManager") as DataPersistence
        // A single default-style notebook renamed Diary becomes the whole library and its selected
        // notebook; storeLibrarySync writes it before the screen opens.
        val book = NotebookFactory.createNotebook(StyleManager.getInstance(ApplicationProvider.getApplicationContext()).defaultStyle, 1, 1f)
        book.title = "Diary"
        library.storeLibrarySync(NotebookList().apply { notebooks.add(book); selectedNotebook = book })
        val activity = launch()
        // While signed in, tapping this text opens the sign-out dialog, whose buttons choose
        // between keeping and deleting.
        activity.findViewById<android.view.View>(R.id.ink_space_settings_sign_in_or_out_text)!!.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // deleting the notebooks runs in the background before the event is told
        for (i in 0 until 50) {
            idle()
            if (cloud.logoutEvents.value?.data.let { it == LoginEvent.LOGOUT || it == LoginEvent.LOGOUT_AND_RESET_CONTENT }) break
            Thread.sleep(100)
        }
        assertFalse(cloud.isLoggedIn())
        assertEquals("", NimbusAuthenticator.getAccessToken())
        // Reads the library as the sign-out left it, so deleting shows up as a changed list of
        // titles.
        return library.getCurrentBook().notebooks.map { it.title }
    }

    private fun launch(): InkSpaceSettingsActivity {
        // setup runs create, start, post-create, resume and visible; idle then drains whatever the
        // screen posted.
        val activity = Robolectric.buildActivity(InkSpaceSettingsActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Runs every task already due on the main looper, without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
