/*
 * Adds the server side of the purchase result for a PurchaseHandler as RxJava mapping steps around
 * a fixed local result. Kind 0 maps a true auth value to a stream that subscribes to the billing
 * API's products observable, takes its first item and hands it to a kind 1 instance. Kind 1 merges
 * that server result into the local one.
 */
package billing2;

import app.billing5.BillingResponseCode;
import app.billing5.RenreriaPurchaseResult;

import java.util.List;

public final class PurchaseResultMapper implements io.reactivex.functions.Function {
  public final int kind;
  public final PurchaseHandler controller;
  /**
   * The local purchase result; the merged result keeps its response code.
   */
  public final RenreriaPurchaseResult googlePlayPurchaseResult;

  public PurchaseResultMapper(PurchaseHandler controller, RenreriaPurchaseResult googlePlayPurchaseResult, int kind) {
    this.kind = kind;
    this.controller = controller;
    this.googlePlayPurchaseResult = googlePlayPurchaseResult;
  }


  @Override
  public Object apply(Object arg0) {
    switch (kind) {
      case 0: {

        PurchaseHandler controller = this.controller;
        RenreriaPurchaseResult googlePlayPurchaseResult = this.googlePlayPurchaseResult;
        Boolean it = (Boolean)arg0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(googlePlayPurchaseResult, "$googlePlayPurchaseResult");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");

        io.reactivex.Observable<RenreriaPurchaseResult> purchaseSource = controller.billingApi.getProductsObservable();
        // Throws NullPointerException here if the observable is null, before any stream is built.
        purchaseSource.getClass();
        io.reactivex.Observable<RenreriaPurchaseResult> subscribedSource = purchaseSource.take(1).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        // On subscription this consumer calls loadProducts and then syncPurchases, so both start
        // only when the products stream is subscribed.
        EventConsumer onSubscribeConsumer = new EventConsumer(controller, 1);
        io.reactivex.Observable<RenreriaPurchaseResult> observedSource = subscribedSource.doOnSubscribe(onSubscribeConsumer).observeOn(io.reactivex.schedulers.Schedulers.single());
        PurchaseResultMapper mapper = new PurchaseResultMapper(controller, googlePlayPurchaseResult, 1);
        return observedSource.map(mapper);
      }
      default: {
        PurchaseHandler controller = this.controller;
        RenreriaPurchaseResult googlePlayPurchaseResult = this.googlePlayPurchaseResult;
        RenreriaPurchaseResult it = (RenreriaPurchaseResult)arg0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(googlePlayPurchaseResult, "$googlePlayPurchaseResult");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(it, "it");
        BillingResponseCode responseCode = googlePlayPurchaseResult.getResponseCode();
        // Local purchases come first, then the server ones, and distinct keeps equal items once.
        // Example: local [A, B] and server [B, C] give [A, B, C] when both B entries are equal.
        List uniquePurchases = kotlin.collections.CollectionsKt.distinct(kotlin.collections.CollectionsKt.plus((java.util.Collection) googlePlayPurchaseResult.getPurchases(), (Iterable) it.getPurchases()));
        return new RenreriaPurchaseResult(responseCode, uniquePurchases);
      }
    }
  }


}
