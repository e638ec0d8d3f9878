package com.renreria.nimbus.authentication

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import app.auth.nimbus.NimbusAuthenticator
import com.renreria.bamboopapertab.IntroductionActivity
import com.renreria.bamboopapertab.LibraryActivity
import com.renreria.bamboopapertab.R
import com.renreria.nimbus.authentication.models.requests.SignUpRequest
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment
import com.renreria.nimbus.authentication.ui.signup.EmailVerificationFragment
import com.renreria.nimbus.authentication.ui.signup.ProfileCreationFragment
import com.renreria.nimbus.authentication.ui.signup.TermsAndConditionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.LocalServers
import java.util.UUID

/** Signing up, signing in and the forgotten-password link, through the account screens. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val password = "Secret#2024x"

    @Before
    fun startServers() {
        LocalServers.start()
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // the cloud service, which the program creates at its start, wires the token store
        android.support.v4.media.ResourceParser.cloudService(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun signUpCreatesTheAccountAndStoresItsTokens() {
        val email = "new-${UUID.randomUUID()}@mail.example"
        val activity = launch(Intent().putExtra("isSignUpFlow", true))
        type(activity, R.id.signUpEmailEt, email)
        type(activity, R.id.signUpPasswordEt, password)
        type(activity, R.id.signUpRepeatPasswordEt, password)
        click(activity, R.id.signUpContinueBtn)
        waitUntil { current(activity) is TermsAndConditionsFragment }

        activity.findViewById<CheckBox>(R.id.signUpTermCheckbox)!!.isChecked = true
        activity.findViewById<CheckBox>(R.id.signUpPrivacyPolicyCheckbox)!!.isChecked = true
        click(activity, R.id.signUpContinueBtn)
        waitUntil { current(activity) is ProfileCreationFragment }

        type(activity, R.id.signUpFirstNameEt, "Ada")
        type(activity, R.id.signUpLastNameEt, "Lovelace")
        click(activity, R.id.signUpCountryEt)
        val profile = current(activity)
        waitUntil { profile.parentFragmentManager.findFragmentByTag("countryPicker") != null }
        val picker = profile.parentFragmentManager.findFragmentByTag("countryPicker") as CountryPickerDialogFragment
        val countries = picker.binding.signUpCountriesRecycler
        countries.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        countries.layout(0, 0, 600, 2000)
        val germany = (0 until countries.childCount).map { countries.getChildAt(it) as TextView }
            .first { it.text == "Germany" }
        germany.performClick()
        idle()
        assertEquals("Germany", activity.findViewById<TextView>(R.id.signUpCountryEt)!!.text.toString())

        click(activity, R.id.signUpContinueBtn)
        waitUntil { current(activity) is EmailVerificationFragment }
        assertEquals(email, NimbusAuthenticator.accessToken?.claims?.email)
        assertTrue(NimbusAuthenticator.getAccessToken().isNotEmpty())
    }

    @Test
    fun signInFromTheIntroductionOpensTheLibrarySignedIn() {
        val email = register()
        val intro = Robolectric.buildActivity(IntroductionActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        for (page in 0 until intro.presenter.pagerAdapter.count - 1) {
            idle()
            val shown = intro.presenter.view.pager.findViewWithTag<View>(page)
            shown.findViewById<CheckBox>(R.id.termsCheckBox)?.isChecked = true
            shown.findViewById<View>(R.id.btn_go_next)!!.performClick()
        }
        idle()
        click(intro, R.id.ink_space_sign_in_sign_in_button)
        val request = shadowOf(intro).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)

        val activity = launch(request.intent)
        type(activity, R.id.signInEmailEt, email)
        type(activity, R.id.signInPasswordEt, password)
        click(activity, R.id.signInLoginBtn)
        waitUntil { activity.isFinishing }
        shadowOf(intro).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)

        // signed in, the introduction makes the first notebook and opens the library
        var next: Intent? = null
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); shadowOf(intro).nextStartedActivity?.also { next = it } != null }
        assertEquals(LibraryActivity::class.java.name, next!!.component?.className)
        val cloud = android.support.v4.media.ResourceParser.cloudService(intro)
        assertTrue(cloud.isLoggedIn())
        assertEquals(email, cloud.user.email)
    }

    @Test
    fun aWrongPasswordShowsTheCredentialsErrorAndStaysOnTheForm() {
        val email = register()
        val activity = launch(Intent())
        type(activity, R.id.signInEmailEt, email)
        type(activity, R.id.signInPasswordEt, "Wrong#2024x")
        click(activity, R.id.signInLoginBtn)
        val error = activity.findViewById<TextView>(R.id.signInErrorTv)!!
        waitUntil { error.visibility == View.VISIBLE }

        assertEquals(activity.getString(R.string.authentication_invalid_credentials_error_message), error.text.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun forgottenPasswordOpensItsWebAddress() {
        val activity = launch(Intent())
        click(activity, R.id.signInForgotPassTv)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(activity.getString(R.string.forgot_password_url, "https://account.example/"), opened.dataString)
    }

    private fun register(): String {
        val email = "user-${UUID.randomUUID()}@mail.example"
        val response = NimbusAuthenticator.tokenRepository.service
            .register(SignUpRequest(email, "FR", "fr", "Marie", "Curie", password)).blockingGet()
        assertTrue(response.isSuccessful)
        return email
    }

    private fun launch(extras: Intent): LoginActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), LoginActivity::class.java).putExtras(extras)
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun current(activity: LoginActivity): Fragment {
        val host = activity.supportFragmentManager.findFragmentById(R.id.renreriaIdNavHostFragment) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    private fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id)!!.text = text
        idle()
    }

    private fun click(activity: Activity, id: Int) {
        val view = activity.findViewById<View>(id)!!
        assertTrue("enabled: ${activity.resources.getResourceEntryName(id)}", view !is Button || view.isEnabled)
        view.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }
}
