/*
 * Handles the progress notification's cancel button by re-sending it as an in-app local broadcast
 * with the CANCEL_CURRENT_TASK action, ignoring the incoming intent's extras.
 */
package com.renreria.bamboopapertab.bradalix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.renreria.bamboopapertab.BradaLixService.CANCEL_CURRENT_TASK"));
    }
}
