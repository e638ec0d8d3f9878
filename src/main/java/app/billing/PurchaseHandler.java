package app.billing;

import android.text.TextUtils;

import app.ink.Notebook;
import billing2.PlayBillingService;
import app.storage.ResultCallback;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzb;
import com.renreria.bamboopapertab.controller.LibraryController;

import lambdas.TimeoutAction;
import optional.OptionalCreate;
import org.json.JSONObject;

import playbilling.AcknowledgeCall;
import playbilling.AcknowledgeRequest;
import playbilling.LogEvents;
import playbilling.StoreClient;
import playbilling.StoreClientImpl;
import streams.OptionalSource;
import sync.TaskRunner;

/**
 * owner and source are cast by the method called: holder and pages, purchase and billing service,
 * or controller and notebook.
 */
public final class PurchaseHandler implements TaskRunner.Task, ResultCallback, OptionalSource {
    public final Object owner;
    public final Object source;

    public PurchaseHandler(Object owner, Object source) {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public final Object execute() {
        PageViewHolder holder = (PageViewHolder) this.owner;
        Iterable pages = (Iterable)this.source;
        // All pages go to the database in one call, and the result is always null.
        holder.database.savePages(pages);
        return null;
    }

    // Purchases in any state other than 4 are acknowledged before being emitted.
    @Override
    public final void subscribe(OptionalCreate.Emitter emitter) {
        Purchase purchase = (Purchase)this.owner;
        PlayBillingService listener = (PlayBillingService)this.source;
        // A missing purchaseState defaults to 1, so it takes the acknowledge path.
        int n = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
        if(n == 1) {
            JSONObject json = purchase.c;
            // The token key wins; purchaseToken is read only when token is absent.
            String token = json.optString("token", json.optString("purchaseToken"));
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgeRequest request = new AcknowledgeRequest();
            request.purchaseToken = token;
            StoreClient client = listener.client;
            PurchaseCallback callback = new PurchaseCallback(purchase, emitter);

            StoreClientImpl acApi = (StoreClientImpl) client;
            // Checks run in order: readiness, non-empty token, then acknowledge support. Each
            // failure is logged with its own code and reported, which completes the emitter empty.
            if (!acApi.isReady()) {
                com.android.billingclient.api.a_2 notReady = com.android.billingclient.api.b_2.l;
                acApi.logResult(LogEvents.failure(2, 3, notReady));
                callback.onPurchaseResult(notReady);
            } else if (TextUtils.isEmpty(request.purchaseToken)) {
                zzb.zzk("BillingClient", "Please provide a valid purchase token.");
                com.android.billingclient.api.a_2 invalidToken = com.android.billingclient.api.b_2.i;
                acApi.logResult(LogEvents.failure(26, 3, invalidToken));
                callback.onPurchaseResult(invalidToken);
            } else if (!acApi.acknowledgeSupported) {
                com.android.billingclient.api.a_2 unsupported = com.android.billingclient.api.b_2.b;
                acApi.logResult(LogEvents.failure(27, 3, unsupported));
                callback.onPurchaseResult(unsupported);
            } else {
                AcknowledgeCall acknowledgeCall = new AcknowledgeCall(acApi, request, callback);
                TimeoutAction timeoutAction = new TimeoutAction(acApi, callback, 2);
                // The call gets a 30000 timeout backed by timeoutAction. A null return is treated
                // as failure and reported straight away.
                if(acApi.runAsync(acknowledgeCall, 30000L, timeoutAction, acApi.getHandler()) == null) {
                    com.android.billingclient.api.a_2 failed = acApi.getTimeoutResult();
                    acApi.logResult(LogEvents.failure(25, 3, failed));
                    callback.onPurchaseResult(failed);
                }
            }
        } else {
            emitter.succeed(purchase);
        }
    }

    /**
     * On success, the remembered last book is reset to -1 only if it is this notebook, then cloud
     * sync runs. On failure nothing happens.
     */
    @Override
    public final void onResult(Object book, boolean result) {
        LibraryController controller = (LibraryController) this.owner;
        Notebook newBook = (Notebook) this.source;
        if (result) {
            if (newBook.id == controller.prefsManager.getQuickNoteBookId()) {
                controller.prefsManager.setQuickNoteBookId(-1L);
            }
            controller.cloudSync.requestSync();
        }
    }
}
