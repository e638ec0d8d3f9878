package app.billing3;

import android.util.Log;

import services.PurchaseListService;

/**
 * kind 0 logs StoreManager errors under tag "g". Any other kind drops the error without logging.
 */
public final class ErrorLogConsumer implements ka.c_2 {
    public final int kind;

    public ErrorLogConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object error) {
        switch (kind) {
            case 0:
                {
                    Log.e("g", qb.i_2.j(((Throwable) error).getStackTrace(), "StoreManager error: "));
                    return;
                }
            default:
                {
                    Throwable throwable = (Throwable) error;
                    vb.g_2<Object>[] properties = PurchaseListService.delegatedProperties;
                    return;
                }
        }
    }
}
