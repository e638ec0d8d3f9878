package com.renreria.bamboopapertab.intent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the broadcast sent from the intent chooser and reads its extras.
 */
class IntentChooserBroadcastReceiver : BroadcastReceiver() {

    /**
     * Only reads the extras; nothing is stored or changed on receipt.
     */
    override fun onReceive(context: Context, intent: Intent) {
        intent.extras
    }
}
