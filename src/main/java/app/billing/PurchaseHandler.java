package app.billing;

import android.text.TextUtils;

import app.ink.Notebook;
import app.storage.ResultCallback;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.renreria.bamboopapertab.controller.LibraryController;

import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import org.json.JSONObject;


/**
 * owner and source are cast by the method called: purchase and billing service,
 * or controller and notebook.
 */
public final class PurchaseHandler implements ResultCallback, MaybeOnSubscribe<Object> {
    public final Object owner;
    public final Object source;

    public PurchaseHandler(Object owner, Object source) {
        this.owner = owner;
        this.source = source;
    }

    // Purchases in any state other than 4 are acknowledged before being emitted.
    @Override
    public final void subscribe(MaybeEmitter<Object> emitter) {
        Purchase purchase = (Purchase)this.owner;
        billing2.PurchaseHandler listener = (billing2.PurchaseHandler)this.source;
        // A missing purchaseState defaults to 1, so it takes the acknowledge path.
        int n = purchase.json.optInt("purchaseState", 1) != 4 ? 1 : 2;
        if(n == 1) {
            JSONObject json = purchase.json;
            // The token key wins; purchaseToken is read only when token is absent.
            String token = json.optString("token", json.optString("purchaseToken"));
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgePurchaseParams request = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
            BillingClient client = listener.client;
            PurchaseCallback callback = new PurchaseCallback(purchase, emitter);
            // The client checks readiness and the token, and reports every outcome to callback,
            // which completes the emitter empty unless the response code is 0.
            client.acknowledgePurchase(request, callback);
        } else {
            emitter.onSuccess(purchase);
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
