/*
 * Serves two callbacks for a PurchaseHandler, chosen by kind. Kind 0 passes a SKU details result
 * on to the status subject. Any other kind runs when a stream is subscribed and asks the billing
 * API to load products and then sync purchases.
 */
package billing2;

import app.billing5.RenreriaSkuDetailsResult;

public final class EventConsumer implements io.reactivex.functions.Consumer<Object> {

  public final int kind;
  public final PurchaseHandler controller;

  public EventConsumer(PurchaseHandler controller, int kind) {
    this.kind = kind;
    this.controller = controller;
  }

  @Override
  public final void accept(Object p0) {
    switch (kind) {
      case 0:
        PurchaseHandler controller = this.controller;
        RenreriaSkuDetailsResult p01 = (RenreriaSkuDetailsResult) p0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        controller.statusSubject.onNext(p01);
        break;
      default:
        controller = this.controller;
        io.reactivex.disposables.Disposable p02 = (io.reactivex.disposables.Disposable) p0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        // The Disposable is not used; only the moment of subscription matters here.
        controller.billingApi.loadProducts();
        controller.billingApi.syncPurchases();
        break;
    }
  }
}
