/*
 * Runs cloud login and logout through the process-wide NimbusAuthenticator and keeps the current
 * user in step with its access token. Construction links the shared legacy and token preference
 * stores to the authenticator and loads any stored token. If a token is present, the user is
 * rebuilt from it. Login and reset start LoginActivity with request code 65355, and
 * handleActivityResult checks the token when that request returns. Every step posts a LoginEvent
 * to loginEvents through a main-thread scope, so observers see the events in the order the calls
 * made them.
 */
package app.cloud.nimbus

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import app.auth.GuestUser
import app.auth.LoginEvent
import app.auth.LoginFlow
import app.auth.NimbusCloudUser
import app.auth.UserInfo
import app.auth.client.AuthCallbacks
import app.auth.nimbus.AccessToken
import app.auth.nimbus.GetAccessTokenReference
import app.auth.nimbus.NimbusAuthenticator
import app.auth.nimbus.RefreshAccessTokenReference
import app.ink.Resource
import app.prefs2.SyncPreferences as LegacyProfilePreferences
import app.prefs2.TokenStore
import app.state.DisplayNameProvider
import app.state.PersonName
import androidx.lifecycle.MutableLiveData
import com.renreria.nimbus.authentication.LoginActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@SuppressLint("WrongConstant")
class NimbusCloudAuthentication(context: Context) : LoginFlow {
    /**
     * Dispatchers.Main satisfies LiveData's rule that value is set on the main thread, whichever
     * thread posts. Called from the main thread, the immediate dispatcher sets the value inline.
     * SupervisorJob keeps one failed launch from cancelling later ones.
     */
    val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * Each post replaces the previous value, so an observer that subscribes late sees only the
     * latest event.
     */
    val loginEvents = MutableLiveData<Resource<LoginEvent>>()

    /**
     * Starts as the guest user. It is replaced only by refreshAuthState and reset to the guest
     * user by startLogout.
     */
    override var user: UserInfo = GuestUser.NO_USER
        private set

    init {
        // If no shared instance exists yet, one is created under a lock on the companion and
        // stored for reuse. The token store below follows the same pattern.
        NimbusAuthenticator.legacyProfilePreferences = LegacyProfilePreferences.instance
            ?: synchronized(LegacyProfilePreferences) {
                LegacyProfilePreferences(context).also { LegacyProfilePreferences.instance = it }
            }
        val tokenStore = TokenStore.instance
            ?: synchronized(TokenStore) {
                TokenStore(context).also { TokenStore.instance = it }
            }
        NimbusAuthenticator.profilePreferences = tokenStore

        // A stored token replaces the authenticator's token. Without one, whatever token the
        // authenticator already holds is kept.
        val token: String? = tokenStore.encryptedPrefs.getString("nimbusAccessToken ", null)
        if (token != null) {
            NimbusAuthenticator.accessToken = AccessToken(token)
        }

        // refreshAuthState requires a user id, so it runs only when some token is present.
        if (NimbusAuthenticator.accessToken != null) {
            refreshAuthState()
        }
    }

    /**
     * Returns the launched Job so a caller can wait for or cancel the post.
     */
    fun postAccountActionEvent(event: LoginEvent): Job = scope.launch { loginEvents.value = Resource(event) }

    /**
     * Builds the user from the current token: the user id is required, and any missing name or
     * email claim becomes an empty string. Throws IllegalArgumentException when there is no token
     * or the token has no user id. The callbacks hold references to the authenticator's get and
     * refresh operations.
     */
    fun refreshAuthState() {
        NimbusAuthenticator.ensureInitialized()
        val callback = AuthCallbacks(
            GetAccessTokenReference(NimbusAuthenticator), RefreshAccessTokenReference(NimbusAuthenticator)
        )

        val userId = requireNotNull(NimbusAuthenticator.accessToken?.userId)
        val profile = NimbusAuthenticator.accessToken?.claims
        val firstName = profile?.firstName ?: ""
        val lastName = profile?.lastName ?: ""
        val email = profile?.email ?: ""
        user = NimbusCloudUser(callback, userId, firstName, lastName, email)
    }

    /**
     * Sign-in mode with the close button hidden and the given email fixed in the form.
     */
    override fun startLogin(activity: Activity, presetEmail: String?) {
        NimbusAuthenticator.ensureInitialized()
        val intent = Intent(activity, LoginActivity::class.java).apply {
            putExtra(IS_SIGN_UP_FLOW, false)
            putExtra("closeButtonHidden", true)
            putExtra("presetEmail", presetEmail)
            putExtra("presetEmailFixed", true)
        }
        // Request code 65355 must match the check in handleActivityResult, or the result is
        // ignored.
        activity.startActivityForResult(intent, 65355)
        postAccountActionEvent(LoginEvent.LOGIN_FLOW_STARTED)
    }

    /**
     * Same screen as startLogin, but the caller picks sign-up mode and the close button, and no
     * email is preset or fixed.
     */
    override fun resetContent(activity: Activity, isSignUpFlow: Boolean, closeButtonHidden: Boolean) {
        NimbusAuthenticator.ensureInitialized()
        val intent = Intent(activity, LoginActivity::class.java).apply {
            putExtra(IS_SIGN_UP_FLOW, isSignUpFlow)
            putExtra("closeButtonHidden", closeButtonHidden)
            putExtra("presetEmail", null as String?)
            putExtra("presetEmailFixed", false)
        }
        activity.startActivityForResult(intent, 65355)
        postAccountActionEvent(LoginEvent.LOGIN_FLOW_STARTED)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 65355 with result 65356 or RESULT_CANCELED is handled, and any other result
        // posts no event. Success depends on whether a token now exists, not on the result code.
        // For example, a cancel while an earlier token is still held rebuilds the user and posts
        // LOGIN.
        if (requestCode == 65355) {
            if (resultCode == 65356 || resultCode == Activity.RESULT_CANCELED) {
                if (NimbusAuthenticator.accessToken != null) {
                    refreshAuthState()
                    postAccountActionEvent(LoginEvent.LOGIN)
                } else {
                    postAccountActionEvent(LoginEvent.LOGIN_ERROR)
                }
            }
        }
    }

    override fun startLogout(activity: Activity, restartApp: Boolean) {
        // Posted before anything is cleared, so observers learn of the logout while the old state
        // is still in place.
        postAccountActionEvent(LoginEvent.LOGOUT_REQUESTED)
        NimbusAuthenticator.ensureInitialized()
        // Clears every entry in the encrypted preferences, the stored token included, with an
        // asynchronous apply.
        NimbusAuthenticator.profilePreferences.encryptedPrefs.edit().clear().apply()

        // restartApp true posts LOGOUT, and false posts LOGOUT_AND_RESET_CONTENT.
        val event = if (restartApp) LoginEvent.LOGOUT else LoginEvent.LOGOUT_AND_RESET_CONTENT

        user = GuestUser.NO_USER
        postAccountActionEvent(event)
        // The token is cleared after the final event is posted. On the main thread that post runs
        // inline, so its observers still see the old token.
        NimbusAuthenticator.accessToken = null
    }

    override val tokenStore: DisplayNameProvider?
        get() = if (isLoggedIn()) PersonName(user.firstName, user.lastName) else null

    companion object {
        private const val IS_SIGN_UP_FLOW = "isSignUpFlow"

        @Volatile
        var instance: NimbusCloudAuthentication? = null

        /**
         * One login flow for the process; only the application context is kept.
         */
        fun getInstance(context: Context): NimbusCloudAuthentication =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from creating two instances.
                instance ?: NimbusCloudAuthentication(context.applicationContext).also { instance = it }
            }
    }
}
