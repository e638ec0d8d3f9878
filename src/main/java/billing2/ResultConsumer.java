package billing2;

import app.billing5.SkuDetailsResult;
import app.billing5.AliPayPurchaseResult;

public final class ResultConsumer implements ka.c_2 {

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
        qb.i_2.e(controller, "this$0");
        controller.queryPurchases();
        break;

      case 1:
        controller = this.controller;
        Throwable error = (Throwable) p1;
        qb.i_2.e(controller, "this$0");
        controller.statusSubject.b(new SkuDetailsResult());
        break;

      default:
        controller = this.controller;
        AliPayPurchaseResult payResult = (AliPayPurchaseResult) p1;
        qb.i_2.e(controller, "this$0");
          controller.purchaseSubject.b(payResult);
        break;
    }
  }
}
