/*
 * Three callbacks for a PurchaseHandler, chosen by kind. Kind 0 starts a purchase query whenever a
 * Boolean arrives. Kind 1 turns an error into an empty SKU details result on the status subject.
 * Any other kind forwards an Alipay purchase result on the purchase subject.
 */
package billing2;

import app.billing5.RenreriaSkuDetailsResult;
import app.billing5.AliPayPurchaseResult;

public final class ResultConsumer implements io.reactivex.functions.Consumer<Object> {

  public final int kind;
  public final PurchaseHandler controller;

  public ResultConsumer(PurchaseHandler controller, int kind) {
    this.kind = kind;
    this.controller = controller;
  }

  @Override
  public final void accept(Object p1) {
    switch(kind){
      case 0:
        PurchaseHandler controller = this.controller;
        Boolean it = (Boolean) p1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        // The Boolean's value is not checked, so true and false both start the query.
        controller.queryPurchases();
        break;

      case 1:
        controller = this.controller;
        Throwable error = (Throwable) p1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        controller.statusSubject.onNext(new RenreriaSkuDetailsResult());
        break;

      default:
        controller = this.controller;
        AliPayPurchaseResult payResult = (AliPayPurchaseResult) p1;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
          controller.purchaseSubject.onNext(payResult);
        break;
    }
  }
}
