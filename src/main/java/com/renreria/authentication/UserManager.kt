/*
 * Runs a browser-based login and keeps the signed-in user for the whole process, with one shared
 * instance. login2 registers a broadcast receiver and asks the server for a session identifier.
 * startLoginWebClient2 stores that id and opens LoginActivity, which broadcasts
 * ACTION_LOGIN_RESPONSE when it resumes after the browser; the receiver then calls
 * checkLoginSession2. That method checks the session, stores the returned credentials and requests
 * a token, which refreshAccessToken and createUser turn into a cached user for the caller and
 * every registered listener. userConnection.sessionId must be set before the check runs, and it is
 * cleared once the check chain ends.
 */
package com.renreria.authentication

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import b.a.c.UserBuildTask
import b.a.c.b.SessionCheckError
import b.a.c.b.SessionCheckSuccess
import b.a.c.b.SessionErrorSubscriber
import b.a.c.b.SessionSubscriber
import b.a.c.b.TokenError
import b.a.c.b.TokenRefreshError
import b.a.c.b.TokenRefreshSubscriber
import b.a.c.b.TokenSuccess
import b.a.c.b.UserConnection
import b.a.c.c.UserConfiguration
import b.a.c.d.ErrorCallback
import b.a.c.d.ResponseCallback
import b.a.c.d.UserCallback
import b.a.c.d.UserListener
import b.a.c.e.Storage
import com.renreria.authentication.models.RefreshAccessTokenResponse
import com.renreria.authentication.models.RenreriaUser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Executors

/**
 * The constructor is private, so instances come only from getInstance. That call passes the
 * application context, and init registers the instance for process lifecycle events.
 */
class UserManager private constructor(private val context: Context, userConfiguration: UserConfiguration): DefaultLifecycleObserver {

    companion object {
        val TAG: String by lazy { UserManager::class.java.simpleName }
        /**
         * Suppressed because getInstance stores only the application context, which lives as long
         * as the process.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: UserManager? = null
        /**
         * LoginActivity sends this action and LoginResponseReceiver matches it, so both must use
         * this same constant.
         */
        internal const val ACTION_LOGIN_RESPONSE = "com.renreria.cloud.authentication.LOGIN_RESPONSE"

        @JvmStatic
        fun getInstance(context: Context, userConfiguration: UserConfiguration): UserManager {
            // Double-checked locking: @Volatile makes a published instance visible to all threads.
            // After the first call, the userConfiguration argument of later calls is ignored.
            return instance ?: synchronized(this) {
                instance ?: UserManager(context.applicationContext, userConfiguration).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Passed to ErrorCallback, ResponseCallback and UserListener to say which step of login or
     * user building failed.
     */
    enum class LoginError {
        ESTABLISHING_CONNECTION,
        GETTING_ACCESS_TOKEN,
        BUILDING_USER,
        USER_ID_NOT_FOUND,
        INVALID_USER_LOGIN_DATA,
        UNAUTHORIZED,
        INVALID_ACCESS_TOKEN,
        GENERATING_SESSION_ID
    }

    private val userConnection = UserConnection(userConfiguration)
    /**
     * With a single thread, UserBuildTasks run one at a time, in the order buildUserAsync submits
     * them.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val storage = Storage.getInstance(context)

    /** LOGIC VARIABLES */
    private var user: RenreriaUser? = null
    /**
     * The notify methods lock this list and loop over a copy, so a listener that adds or removes
     * itself from inside a callback does not break the loop.
     */
    private val listeners: MutableList<UserListener> = Collections.synchronizedList(ArrayList<UserListener>())
    private var loginReceiver: LoginResponseReceiver? = null
    /**
     * Cleared by the error callback in login2 and by the receiver. While it is set, new login2
     * calls are dropped.
     */
    private var loginInProgress = false
    /**
     * Holds the listener from the latest login2, so the receiver can continue that login after the
     * broadcast.
     */
    private var userListener: UserListener? = null

    private inner class LoginResponseReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == UserManager.ACTION_LOGIN_RESPONSE) {
                // Cleared first, so a new login can start even if the session check that follows
                // fails.
                loginInProgress = false
                if (userListener != null) {
                    try {
                        // Unregistering can throw IllegalArgumentException if the receiver is
                        // already gone. The finally block still runs the session check.
                        context.unregisterReceiver(loginReceiver)
                    } catch (e: IllegalArgumentException) {
                        // ignore
                    } finally {
                        checkLoginSession2(userListener!!)
                    }
                }
            }
        }

    }

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    fun login2(userListener: UserListener) {
        // A second call during a login returns at once, and its listener is never called back.
        if (loginInProgress) { return }
        loginInProgress = true
        val errorCallback = object : ErrorCallback {
            override fun onError(error: LoginError) {
                loginInProgress = false
                try {
                    context.unregisterReceiver(loginReceiver)
                } catch (e: IllegalArgumentException) {
                    // ignore
                } finally {
                    // Runs in finally, so the caller hears about the error even if unregistering
                    // the receiver throws.
                    userListener.onError(error)
                }
            }
        }
        val userResponseFilter = IntentFilter().apply {
            addAction(ACTION_LOGIN_RESPONSE)
        }
        loginReceiver = LoginResponseReceiver()
        // Registered before the session request is sent, so the later broadcast from LoginActivity
        // has a receiver to reach.
        context.registerReceiver(loginReceiver, userResponseFilter)
        this.userListener = userListener
        // The request runs on the io scheduler and results come back on the main thread. Both
        // subscribers get only errorCallback, so failures reset loginInProgress.
        userConnection.service.sessionIdentifier
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        SessionSubscriber(errorCallback),
                        SessionErrorSubscriber(errorCallback))
    }

    /**
     * Clears every preference, including the stored credentials, and all three caches. The given
     * listener hears first, then every registered listener.
     */
    fun logout(userListener: UserListener) {
        storage.preferences.edit().clear().apply()
        storage.accessTokenCache.clear()
        storage.userCache.clear()
        storage.sessionCache.clear()
        user = null
        userListener.onLoggedOut()
        notifyLoggedOut()
    }

    fun refreshUserIfExpired() {
        // If no user is loaded, the safe call yields null, which is not true, so nothing is
        // rebuilt.
        if (user?.hasUpdatedUserInfoExpired() == true) {
            buildUserAsync(null)
        }
    }

    /**
     * Sends the token as a Bearer header. On success the response becomes the new user through
     * createUser. On failure both the callback and every listener get the error.
     */
    private fun refreshAccessToken(jsonWebToken: String, callback: UserCallback?) {
        val responseCallback = object : ResponseCallback {
            override fun onError(error: LoginError) {
                callback?.onError(error)
                notifyLoginError(error)
            }

            override fun onSuccess(responseAsStr: String) {
                createUser(responseAsStr, callback)
            }
        }

        userConnection.service.refreshAccessToken("Bearer $jsonWebToken")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        TokenRefreshSubscriber(
                                userConnection,
                                responseCallback,
                                jsonWebToken
                        ),
                        TokenRefreshError(
                                responseCallback
                        )
                )
    }

    private fun storeBeijingCredentials(responseAsJson: String) {
        try {
            // Both values are read before anything is written. If either key is missing or
            // beijingId is not an int, the JSONException is caught and printed, and no preference
            // changes.
            val credentials = JSONObject(responseAsJson)
            val beijingToken = credentials.getString("bejingToken")
            val beijingId = credentials.getInt("beijingId")

            val prefs = storage.preferences
            val editor = prefs.edit()
            editor.putString("bejingToken", beijingToken)
            editor.putInt("beijingId", beijingId)
            editor.apply()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * The response from the token fetch is used directly as the web token for refreshAccessToken,
     * so a success here ends in createUser.
     */
    fun fetchAccessToken(beijingToken: String, userListener: UserListener) {
        userConnection.fetchAccessToken(beijingToken, object : ResponseCallback {

            override fun onError(error: LoginError) {
                userListener.onError(error)
                notifyLoginError(error)
            }

            override fun onSuccess(responseAsStr: String) {
                refreshAccessToken(responseAsStr, userListener)
            }
        })
    }

    fun buildUserAsync(callback: UserCallback?) {
        executor.execute(UserBuildTask(this, callback))
    }

    /**
     * Loads the user from the stored token only on first access. If there is no token, or parsing
     * throws UserException, it returns null and the next call tries again.
     */
    fun getUser(): RenreriaUser? {
        if (user == null) {
            storage.getToken()?.let {
                try {
                    user = RenreriaUser(it, storage)
                    storage.saveUser(user!!)
                    // Runs after user is set, so an expired profile starts a background rebuild.
                    refreshUserIfExpired()
                } catch (e: RenreriaUser.UserException) {
                    e.printStackTrace()
                }

            }
        }
        return user
    }

    fun requestTokenRefresh(): RefreshAccessTokenResponse {
        // When no user is loaded, null is passed as the token.
        return userConnection.requestTokenRefresh(user?.jsonWebToken)
    }

    fun createUser(responseAsStr: String, callback: UserCallback?) {
        try {
            // If the constructor throws, user keeps its previous value. Only the error is
            // reported, and nothing is saved.
            user = RenreriaUser(responseAsStr, storage)
            storage.saveUser(user!!)
        } catch (e: RenreriaUser.UserException) {
            callback?.onError(LoginError.BUILDING_USER)
            notifyLoginError(LoginError.BUILDING_USER)
            return
        }

        callback?.onUserReady(user!!)
        notifyUserReady(user!!)
    }

    fun startLoginWebClient2(sessionId: String) {
        // Stored so checkLoginSession2 can sign its requests with this id once the browser
        // returns.
        userConnection.sessionId = sessionId
        // appendEncodedPath adds "?sid=" and the id without encoding, so the built URI ends in
        // renreria-id-ui/?sid= followed by the id.
        val uri = Uri.parse(userConnection.baseUrl)
                .buildUpon()
                .appendPath("renreria-id-ui")
                .appendEncodedPath("?sid=$sessionId")
                .build()

        val loginIntent = Intent(context, LoginActivity::class.java)
        loginIntent.putExtra("loginUri", uri)
        // Needed because context is the application context, not an Activity.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(loginIntent)
    }

    /**
     * Makes two signed calls in a row: checkSession, then requestSession. Each is signed with the
     * session id and its own current timestamp. If sessionId is null, no request is made and
     * userListener is never called.
     */
    fun checkLoginSession2(userListener: UserListener) {
        val sessionCallback = object: ResponseCallback {
            override fun onError(error: LoginError) {
                // The id is cleared on any failure, so a later check cannot reuse a rejected
                // session.
                userConnection.sessionId = null
                userListener.onError(error)
                notifyLoginError(error)
            }

            override fun onSuccess(responseAsStr: String) {
                // Called before the token request; if parsing fails inside, the chain still goes
                // on.
                storeBeijingCredentials(responseAsStr)
                val responseCallback = object : ResponseCallback {
                    override fun onError(error: LoginError) {
                        userConnection.sessionId = null
                        userListener.onError(error)
                        notifyLoginError(error)
                    }

                    override fun onSuccess(responseAsStr: String) {
                        // Cleared before the refresh, so the session id is used once even if the
                        // refresh later fails.
                        userConnection.sessionId = null
                        refreshAccessToken(responseAsStr, userListener)
                    }
                }
                userConnection.sessionId?.let {
                    val currentTs = System.currentTimeMillis()
                    // The same timestamp is sent as a decimal string of milliseconds, alongside
                    // the signature made from it.
                    val signature = userConnection.sign(it, currentTs)
                    userConnection.service
                            .requestSession("Bearer $it", currentTs.toString(), signature)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    TokenSuccess(
                                            userConnection,
                                            responseCallback
                                    ),
                                    TokenError(
                                            userConnection,
                                            responseCallback
                                    )
                            )
                }
            }
        }
        userConnection.sessionId?.let {
            val currentTs = System.currentTimeMillis()
            val signature = userConnection.sign(it, currentTs)
            userConnection.service
                    .checkSession("Bearer $it", currentTs.toString(), signature)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            SessionCheckSuccess(
                                    userConnection,
                                    sessionCallback
                            ),
                            SessionCheckError(
                                    userConnection,
                                    sessionCallback
                            )
                    )
        }
    }

    /**
     * Each of these three methods holds the list lock for the whole loop, so listeners registered
     * at the same time wait until it ends.
     */
    internal fun notifyLoginError(error: LoginError) {
        synchronized(listeners) {
            for (l in listeners.toList()) {
                l.onError(error)
            }
        }
    }

    internal fun notifyLoggedOut() {
        synchronized(listeners) {
            for (l in listeners.toList()) {
                l.onLoggedOut()
            }
        }
    }

    internal fun notifyUserReady(user: RenreriaUser) {
        synchronized(listeners) {
            for (l in listeners.toList()) {
                l.onUserReady(user)
            }
        }
    }

    /**
     * Called each time the process comes to the foreground. It rebuilds the user when its info has
     * expired, the same check as refreshUserIfExpired.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (user?.hasUpdatedUserInfoExpired() == true) {
            buildUserAsync(null)
        }
    }

}
