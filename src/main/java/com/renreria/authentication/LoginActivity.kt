package com.renreria.authentication

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

class LoginActivity : AppCompatActivity() {

    /** A broadcast will be generated when the user is redirected back to the app.
     * This means the user has finished the login and it can be closed **/
    var paused: Boolean = false
    var loginUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginUri = intent.extras?.get("loginUri") as? Uri
        paused = savedInstanceState?.getBoolean("paused") ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("paused", paused)
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // The first resume opens the login page in a Custom Tab. Any later resume means the user
        // has come back from it, so the result broadcast is sent and this screen closes.
        if (!paused) {
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.intent.data = loginUri
            ContextCompat.startActivity(this, customTabsIntent.intent, customTabsIntent.startAnimationBundle)
        } else {
            sendBroadcast(Intent(UserManager.ACTION_LOGIN_RESPONSE))
            finish()
        }
    }
}
