package billing2;

import app.billing5.BillingResponseCode;
import app.billing5.PurchaseResult;

import java.util.List;

import app.reactive2.p_2;
import app.reactive2.r_2;

public final class PurchaseResultMapper implements ka.d_2 {
  public final int kind;
  public final PurchaseHandler controller;
  public final PurchaseResult googlePlayPurchaseResult;

  public PurchaseResultMapper(PurchaseHandler controller, PurchaseResult googlePlayPurchaseResult, int kind) {
    this.kind = kind;
    this.controller = controller;
    this.googlePlayPurchaseResult = googlePlayPurchaseResult;
  }


  @Override
  public Object apply(Object arg0) {
    switch (kind) {
      case 0: {

        PurchaseHandler controller = this.controller;
        PurchaseResult googlePlayPurchaseResult = this.googlePlayPurchaseResult;
        Boolean it = (Boolean)arg0;
        qb.i_2.e(controller, "this$0");
        qb.i_2.e(googlePlayPurchaseResult, "$googlePlayPurchaseResult");
        qb.i_2.e(it, "it");

        ta.g_2 purchaseSource = controller.billingApi.e;
        purchaseSource.getClass();
        p_2 subscribedSource = new r_2<>(purchaseSource).h(cb.a_2.c);
        EventConsumer onSubscribeConsumer = new EventConsumer(controller, 1);
        ta.j_2 observedSource = new ta.b_2<>(subscribedSource, onSubscribeConsumer).d(cb.a_2.a);
        PurchaseResultMapper mapper = new PurchaseResultMapper(controller, googlePlayPurchaseResult, 1);
        return new ta.i_2<>(observedSource, mapper);
      }
      default: {
        PurchaseHandler controller = this.controller;
        PurchaseResult googlePlayPurchaseResult = this.googlePlayPurchaseResult;
        PurchaseResult it = (PurchaseResult)arg0;
        qb.i_2.e(controller, "this$0");
        qb.i_2.e(googlePlayPurchaseResult, "$googlePlayPurchaseResult");
        qb.i_2.e(it, "it");
        BillingResponseCode responseCode = googlePlayPurchaseResult.responseCode;
        List uniquePurchases = gb.j_2.I(gb.j_2.L(googlePlayPurchaseResult.purchases, it.purchases));
        return new PurchaseResult(responseCode, uniquePurchases);
      }
    }
  }


}
