/*
 * Wraps the billing client's callback-based SKU details query in an RxJava Single for a
 * PurchaseHandler and fixed query params. Each SkuDetails in the answer is wrapped as a
 * GooglePlaySkuDetails, and the list is emitted with the handler's response code as one
 * RenreriaSkuDetailsResult.
 */
package billing2;

import app.billing5.GooglePlaySkuDetails;
import app.billing5.RenreriaSkuDetailsResult;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public final class ParamsResultHandler implements SingleOnSubscribe<RenreriaSkuDetailsResult> {
  public final PurchaseHandler controller;
  public final SkuDetailsParams params;

  @Override
  public final void subscribe(SingleEmitter<RenreriaSkuDetailsResult> emitter) {
    PurchaseHandler controller = this.controller;
    SkuDetailsParams params = this.params;
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(params, "$params");

    // The emitter always succeeds: a null list becomes an empty result, and the answer's code is
    // stored in retryCount before the response code is read.
    controller.client.querySkuDetailsAsync(params, (billingResult, list) -> {
      controller.retryCount = billingResult.getResponseCode();
      ArrayList<GooglePlaySkuDetails> mapped = new ArrayList<>();
      if (list != null) {
        // The client's order is kept; for example, three details in the answer give a
        // three-element result in the same order.
        for (SkuDetails details : list) {
          mapped.add(new GooglePlaySkuDetails(details));
        }
      }
      // This is the only emission. Because the Single is built from this subscribe method, each
      // new subscriber starts a new query, and the value is emitted on whatever thread the client
      // calls back on.
      emitter.onSuccess(new RenreriaSkuDetailsResult(controller.getResponseCode(), list == null ? Collections.emptyList() : mapped));
    });
  }

  public ParamsResultHandler(PurchaseHandler controller, SkuDetailsParams params) {
    this.controller = controller;
    this.params = params;
  }

}
