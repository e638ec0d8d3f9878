/*
 * A pass-through activity: it copies its launch intent, retargets the copy, starts it and finishes
 * at once, so it leaves nothing on the back stack.
 */
package com.renreria.bamboopapertab

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle

/**
 * Forwards the received intent to [LauncherActivity] as a quick note request, passing the original action along.
 */
class BookActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        Intent(intent).apply {
            component = ComponentName(this@BookActivity, LauncherActivity::class.java)
            // Assignment replaces all copied flags, and the read-URI grant lets LauncherActivity
            // open a content URI carried in the intent's data.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_ANIMATION
            putExtra("com.renreria.bamboopapertab.quickNoteIntent", true)
            putExtra("com.renreria.bamboopapertab.importIntentAction", intent.action)
            addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }.also {
            startActivity(it)
        }
        finish()
    }
}
