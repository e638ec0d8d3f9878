package com.renreria.bamboopapertab

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.ui2.EulaFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import settings.PreferenceSettings
import shared.app.core.analytics.AnalyticsState

/** Jobs 22, 23 and 60: the info pages, the terms read again, the analytics consent. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun infoPagesShowTheVersionAndOpenTheirLinks() {
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        idle()
        assertEquals(3, activity.tabHost.tabWidget.tabCount)
        val pager = activity.findViewById<ViewPager>(R.id.info_view_pager)!!
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        assertEquals(activity.getString(R.string.info_bamboo_paper_version, version),
            activity.findViewById<TextView>(R.id.info_text)!!.text.toString())

        activity.findViewById<View>(R.id.info_button)!!.performClick()
        assertEquals(activity.getString(R.string.info_support_link), shadowOf(activity).nextStartedActivity.dataString)

        pager.currentItem = 1
        idle()
        assertEquals(1, activity.tabHost.currentTab)
        activity.findViewById<View>(R.id.info_renreria_ink_button)!!.performClick()
        assertEquals(activity.getString(R.string.ink_space_learn_more_link), shadowOf(activity).nextStartedActivity.dataString)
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
        assertTrue(eula.assets.list("")!!.contains("eula.html"))
    }

    @Test
    fun analyticsConsentIsKeptAcrossARestart() {
        var activity = Robolectric.buildActivity(GoogleAnalyticsActivity::class.java).setup().get()
        assertFalse(activity.findViewById<SwitchCompat>(R.id.settings_google_analytics_switch)!!.isChecked)
        activity.findViewById<SwitchCompat>(R.id.settings_google_analytics_switch)!!.isChecked = true
        activity.finish()

        // a new process: the state starts unset and the preferences load it again
        AnalyticsState.enabled = false
        PreferenceSettings(ApplicationProvider.getApplicationContext())
        activity = Robolectric.buildActivity(GoogleAnalyticsActivity::class.java).setup().get()
        assertTrue(activity.findViewById<SwitchCompat>(R.id.settings_google_analytics_switch)!!.isChecked)
    }

    @Test
    fun privacyPolicyOpensItsOwnPage() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), EulaActivity::class.java)
            .putExtra("eula_fragment_privacy_policy", EulaFragment.EulaType.PRIVACY_POLICY)
        val eula = Robolectric.buildActivity(EulaActivity::class.java, intent).setup().get()
        idle()
        assertEquals("file:///android_asset/privacy_policy.html",
            shadowOf(eula.findViewById<WebView>(R.id.termsOfUseWebView)).lastLoadedUrl)
    }
}
