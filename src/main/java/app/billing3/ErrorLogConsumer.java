/*
 * Consumer for error callbacks: with kind 0 it logs the Throwable's full stack trace at error
 * level under tag "g" with a StoreManager prefix, and with any other kind it casts the value to
 * Throwable and ignores it.
 */
package app.billing3;

import android.util.Log;


public final class ErrorLogConsumer implements io.reactivex.functions.Consumer<Object> {
    public final int kind;

    public ErrorLogConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object error) {
        switch (kind) {
            case 0:
                {
                    Log.e("g", "StoreManager error: " + Log.getStackTraceString((Throwable) error));
                    return;
                }
            default:
                {
                    Throwable throwable = (Throwable) error;
                    return;
                }
        }
    }
}
