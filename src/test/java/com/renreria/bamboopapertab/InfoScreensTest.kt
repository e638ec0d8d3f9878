/*
 * Robolectric tests drive the library, info, introduction, EULA and analytics-settings activities.
 * Each test builds an activity through setup(), drains the main looper with idle(), clicks or
 * changes views, and then checks either the view state or the intent the shadow recorded. Intents
 * captured from one activity are passed on to the next activity's builder, so the screens are
 * reached the way the app chains them. The consent test simulates a restart by clearing
 * AnalyticsState and building PreferenceSettings before it recreates the screen.
 */
package com.renreria.bamboopapertab

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.ui2.EulaFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import settings.PreferenceSettings
import shared.app.core.analytics.AnalyticsState

/** The terms accepted, the info pages, the terms read again and the analytics consent. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    /**
     * Runs every task queued on the main looper, so that posted work such as pager moves, tab
     * syncing and page loads has finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun infoPagesShowTheVersionAndOpenTheirLinks() {
        val library = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        idle()
        library.findViewById<View>(R.id.library_toolbar_btn_info)!!.performClick()
        // Starts InfoActivity with the exact intent the library's info button launched, so any
        // extras it carries reach the screen.
        val activity = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(library).nextStartedActivity).setup().get()
        idle()
        // Robolectric's TabHost shadow keeps the tabs itself, by tag
        for (tag in listOf("info", "renreria_ink", "bamboo_spark")) assertNotNull(shadowOf(activity.tabHost).getSpecByTag(tag))
        val pager = activity.findViewById<ViewPager>(R.id.info_view_pager)!!
        // Reads the versionName from the installed package, so the expected text is built from the
        // manifest rather than from a literal.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        // the one version: the manifest's is the one the code reports to the servers
        assertEquals(app.forceupdate.VersionGate.APP_VERSION, version)
        assertEquals(activity.getString(R.string.info_bamboo_paper_version, version),
            activity.findViewById<TextView>(R.id.info_text)!!.text.toString())

        activity.findViewById<View>(R.id.info_button)!!.performClick()
        // nextStartedActivity removes the intent it returns, so each click's intent is checked
        // before the next click adds another one.
        assertEquals(activity.getString(R.string.info_support_link), shadowOf(activity).nextStartedActivity.dataString)

        // Setting the pager page and idling lets the page-change handling run; the tab host is
        // then expected to follow it to tab 1.
        pager.currentItem = 1
        idle()
        assertEquals(1, activity.tabHost.currentTab)
        activity.findViewById<View>(R.id.info_renreria_ink_button)!!.performClick()
        assertEquals(activity.getString(R.string.ink_space_learn_more_link), shadowOf(activity).nextStartedActivity.dataString)

        pager.currentItem = 2
        idle()
        activity.findViewById<View>(R.id.info_bamboo_spark_button)!!.performClick()
        assertEquals(activity.getString(R.string.bamboo_spark_learn_more_link), shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun termsAreAcceptedOnTheIntroductionsTermsPage() {
        val intro = Robolectric.buildActivity(IntroductionActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        idle()
        val pager = intro.presenter.view.pager
        // Introduction pages are found by their position tag; the next button on page 0 should
        // move the pager to the terms page at position 1.
        pager.findViewWithTag<View>(0)!!.findViewById<View>(R.id.btn_go_next)!!.performClick()
        idle()
        val terms = pager.findViewWithTag<View>(1)!!
        assertEquals(1, intro.presenter.view.currentPagePosition)
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(terms.findViewById<WebView>(R.id.termsOfUseWebView)).lastLoadedUrl)

        val agree = terms.findViewById<Button>(R.id.btn_go_next)!!
        // The agree button stays disabled until the checkbox is ticked; setting isChecked runs the
        // checkbox listener before the click.
        assertFalse(agree.isEnabled)
        terms.findViewById<CheckBox>(R.id.termsCheckBox)!!.isChecked = true
        agree.performClick()
        idle()
        assertEquals(2, intro.presenter.view.currentPagePosition)
    }

    @Test
    fun termsAreReadAgainFromAboutAsTheShippedPage() {
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        idle()
        info.findViewById<View>(R.id.settings_about_txt_link_terms)!!.performClick()
        val intent = shadowOf(info).nextStartedActivity
        assertEquals(EulaActivity::class.java.name, intent.component!!.className)

        val eula = Robolectric.buildActivity(EulaActivity::class.java, intent).setup().get()
        idle()
        val page = eula.findViewById<WebView>(R.id.termsOfUseWebView)!!
        assertEquals("file:///android_asset/eula.html", shadowOf(page).lastLoadedUrl)
        // lastLoadedUrl only shows which URL was requested, so this line also confirms that
        // eula.html is present at the root of the assets.
        assertTrue(eula.assets.list("")!!.contains("eula.html"))
    }

    @Test
    fun analyticsConsentIsKeptAcrossARestart() {
        var activity = Robolectric.buildActivity(GoogleAnalyticsActivity::class.java).setup().get()
        // A fresh test environment has no saved consent, so the switch starts off.
        assertFalse(activity.findViewById<SwitchCompat>(R.id.settings_google_analytics_switch)!!.isChecked)
        activity.findViewById<SwitchCompat>(R.id.settings_google_analytics_switch)!!.isChecked = true
        // Finishing the first instance means the second one has to read its state again instead of
        // reusing this one.
        activity.finish()

        // a new process: the state starts unset and the preferences load it again
        AnalyticsState.enabled = false
        // The instance is discarded; the test relies on its constructor restoring the saved
        // consent into AnalyticsState.
        PreferenceSettings(ApplicationProvider.getApplicationContext())
        activity = Robolectric.buildActivity(GoogleAnalyticsActivity::class.java).setup().get()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.settings_google_analytics_switch)!!.isChecked)
    }

    @Test
    fun privacyPolicyOpensItsOwnPage() {
        // The privacy-policy EulaType under this extra key selects the privacy page instead of the
        // eula.html page that EulaActivity shows when started from About.
        val intent = Intent(ApplicationProvider.getApplicationContext(), EulaActivity::class.java)
            .putExtra("eula_fragment_privacy_policy", EulaFragment.EulaType.PRIVACY_POLICY)
        val eula = Robolectric.buildActivity(EulaActivity::class.java, intent).setup().get()
        idle()
        assertEquals("file:///android_asset/privacy_policy.html",
            shadowOf(eula.findViewById<WebView>(R.id.termsOfUseWebView)).lastLoadedUrl)
    }
}
