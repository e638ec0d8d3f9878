/*
 * A process-wide singleton around the LocalBroadcastManager of the application context, so intents
 * sent through it reach only receivers registered through that same manager in this process.
 * register and unregister only forward to registerReceiver and unregisterReceiver, and a receiver
 * is removed by passing the same object it was registered with.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * In-process broadcasts of the app, sent and received through the one LocalBroadcastManager of the
 * application context.
 */
public final class LocalBroadcasts {
    private static LocalBroadcasts instance;

    private final LocalBroadcastManager manager;

    private LocalBroadcasts(Context context) {
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads calling first at once cannot build two wrappers; only the first
     * caller's context is used, and later contexts are ignored.
     */
    public static synchronized LocalBroadcasts getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcasts(context);
        }
        return instance;
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }
}
