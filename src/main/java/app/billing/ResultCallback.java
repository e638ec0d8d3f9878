/*
 * Serves three callbacks, each casting owner and argument to its own types. A SKU details reply
 * records the response code on the billing handler and always succeeds a SingleEmitter. A
 * permission grant passes a Runnable to a surface animation. A Maybe subscription starts an async
 * SKU query whose reply goes to an ActionWrapper. Both billing paths use the same PurchaseHandler
 * owner.
 */
package app.billing;

import app.permission.SyncCallbacks;
import billing2.PurchaseHandler;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlaySkuDetails;
import app.billing5.RenreriaSkuDetailsResult;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renreria.bamboopapertab.controller.CreationModeController;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.SingleEmitter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ResultCallback implements SyncCallbacks, SkuDetailsResponseListener, MaybeOnSubscribe<Object> {
    public final Object owner;
    /**
     * Set from the constructor's first parameter, but no method here reads it.
     */
    public final int kind;
    public final Object argument;

    public ResultCallback(final int n, Object owner, Object argument) {
        this.kind = n;
        this.owner = owner;
        this.argument = argument;
    }

    /**
     * The emitter always succeeds here. A null list becomes an empty result rather than an error,
     * and the response code is written to retryCount before the BillingResponseCode is read.
     */
    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        PurchaseHandler owner = (PurchaseHandler) this.owner;
        SingleEmitter payload = (SingleEmitter)this.argument;
        owner.retryCount = billingResult.getResponseCode();

        List mapped = null;
        BillingResponseCode responseCode = owner.getResponseCode();
        if(list != null) {
            final int n = list.size();
            // Each SkuDetails is wrapped one-to-one in order. For example, three details give a
            // three-element list, and an empty list gives an empty ArrayList.
            ArrayList<GooglePlaySkuDetails> arrayList = new ArrayList<GooglePlaySkuDetails>(n);

            Iterator<SkuDetails> iterator = list.iterator();
            while(iterator.hasNext()) {
                SkuDetails details = iterator.next();
                GooglePlaySkuDetails skuDetails = new GooglePlaySkuDetails(details);
                arrayList.add(skuDetails);
            }

            mapped = arrayList;
        }

        List skuList = mapped;
        if(mapped == null) {
            skuList = Collections.emptyList();
        }

        // The response code travels with the list, so a failed query still reaches onSuccess and
        // consumers must check the code themselves.
        RenreriaSkuDetailsResult skuResult = new RenreriaSkuDetailsResult(responseCode, skuList);
        payload.onSuccess(skuResult);
    }

    @Override
    public final void onPermissionGranted() {
        CreationModeController owner = (CreationModeController) this.owner;
        Runnable argument = (Runnable) this.argument;
        // The runnable is not run here. It goes to the controller with true, so when it runs is
        // decided by animateSurfaceThen.
        owner.animateSurfaceThen(argument, true);
    }

    /**
     * The ActionWrapper reply handler emits the first SKU details or completes empty. Its
     * onSkuDetailsResponse does not look at kind, so the 9 does not change that path.
     */
    @Override
    public final void subscribe(MaybeEmitter<Object> emitter) {
        PurchaseHandler owner = (PurchaseHandler) this.owner;
        SkuDetailsParams argument = (SkuDetailsParams)this.argument;
        com.android.billingclient.api.BillingClient client = owner.client;
        ActionWrapper listener = new ActionWrapper(emitter, 9);
        // The query is asynchronous, so subscribe returns at once and the listener settles the
        // emitter later.
        client.querySkuDetailsAsync(argument, listener);
    }
}
