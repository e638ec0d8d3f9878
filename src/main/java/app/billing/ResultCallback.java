package app.billing;

import actions.Action;
import billing2.PlayBillingService;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlaySkuDetails;
import app.billing5.RenreriaSkuDetailsResult;
import com.android.billingclient.api.SkuDetails;
import com.renreria.bamboopapertab.controller.CreationModeController;
import collections.CollectionUtils;
import collections.EmptyList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import metrics.EventDrop;
import model.PageData;
import optional.OptionalCreate;
import playbilling.SkuDetailsCallback;
import playbilling.SkuQueryParams;
import playbilling.StoreClient;
import single.ValueCreate;
import streams.OptionalSource;
import streams.ValueEmitter;
import sync.TaskRunner;

/**
 * owner and argument are cast according to kind and to the callback being invoked.
 */
public final class ResultCallback implements TaskRunner.Task, Action, SkuDetailsCallback, OptionalSource {
    public final Object owner;
    public final int kind;
    public final Object argument;

    public ResultCallback(final int n, Object owner, Object argument) {
        this.kind = n;
        this.owner = owner;
        this.argument = argument;
    }

    /**
     * Kind 0 returns the stored match for the page. Other kinds record drops and return null.
     */
    @Override
    public final Object execute() {
        Object result = null;
        switch(this.kind) {
            case 0:
                PageViewHolder scratchObj = (PageViewHolder) this.owner;
                PageData page = (PageData) this.argument;
                result = scratchObj.database.findPage(page);
                break;
            default:
                PageViewHolder holder = (PageViewHolder) this.owner;
                Map<String, Integer> errors = (Map) this.argument;
                // Each entry maps a name to the number of events dropped for an invalid payload.
                for (Map.Entry<String, Integer> entry : errors.entrySet()) {
                    // An entry with a null count throws when it is unboxed.
                    holder.cache.recordDrop(entry.getValue().intValue(), EventDrop.Reason.INVALID_PAYLOD, entry.getKey());
                }
        }
        return result;
    }

    /**
     * The emitter always succeeds here. A null list becomes an empty result rather than an error,
     * and a is written to retryCount before the response code is read.
     */
    @Override
    public final void onSkuDetails(com.android.billingclient.api.a_2 billingResult, ArrayList list) {
        PlayBillingService owner = (PlayBillingService) this.owner;
        ValueEmitter payload = (ValueEmitter)this.argument;
        owner.retryCount = billingResult.a;

        List mapped = null;
        BillingResponseCode responseCode = owner.getResponseCode();
        if(list != null) {
            final int n = CollectionUtils.size(list);
            // Sized to the incoming list. Each SkuDetails is wrapped in iteration order.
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
            skuList = EmptyList.INSTANCE;
        }

        RenreriaSkuDetailsResult skuResult = new RenreriaSkuDetailsResult(responseCode, skuList);
        ((ValueCreate.Emitter)payload).succeed(skuResult);
    }

    @Override
    public final void dispatch() {
        CreationModeController owner = (CreationModeController) this.owner;
        Runnable argument = (Runnable) this.argument;
        // The runnable is handed over with true and runs through the controller's surface
        // animation.
        owner.animateSurfaceThen(argument, true);
    }

    /**
     * The ActionWrapper reply handler emits the first SKU details or completes empty. Its
     * onSkuDetails does not look at kind, so the 9 does not change that path.
     */
    @Override
    public final void subscribe(OptionalCreate.Emitter emitter) {
        PlayBillingService owner = (PlayBillingService) this.owner;
        SkuQueryParams argument = (SkuQueryParams)this.argument;
        StoreClient client = owner.client;
        ActionWrapper listener = new ActionWrapper(emitter, 9);
        client.querySkuDetails(argument, listener);
    }
}
