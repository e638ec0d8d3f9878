package exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

import app.ink.Resource;

/**
 * Keeps the last import, export or content-generation broadcast of the process, so that the library
 * handles it when it is shown, even when it was sent while no library was open.
 */
public final class ExchangeBroadcastRegistrar {
    public static final Companion Companion = new Companion();
    public static volatile ExchangeBroadcastRegistrar instance;

    public final AtomicBoolean registered = new AtomicBoolean();
    public final MutableLiveData<Resource<Intent>> result = new MutableLiveData<>();
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            result.postValue(new Resource<>(intent));
        }
    };

    /**
     * The lock under which the one instance is created.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
