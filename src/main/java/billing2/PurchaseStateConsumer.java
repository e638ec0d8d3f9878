package billing2;

import app.billing2.BillingApi;
import app.billing2.ErrorAndResultConsumer;
import app.billing2.PurchaseListConsumer;
import app.billing5.BillingResponseCode;
import app.billing5.PurchaseResult;
import app.store.PaymentApi;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import qb.s_2;

public final class PurchaseStateConsumer implements ka.c_2 {
  public final int kind;
  public final PurchaseHandler controller;

  public PurchaseStateConsumer(PurchaseHandler controller, int kind){
    this.kind = kind;
    this.controller = controller;
  }

  @Override
  public final void accept(Object p0) {
    switch (kind) {
      case 0:
        PurchaseHandler controller = this.controller;
        PurchaseResult p01 = (PurchaseResult) p0;
        qb.i_2.e(controller, "this$0");
        ReentrantLock lock = controller.lock;
        lock.lock();
        try {
          BillingResponseCode responseCode = p01.responseCode;
          Object uniquePurchases = gb.j_2.I(gb.j_2.L(controller.purchases, p01.purchases));

          PurchaseResult finalPurchaseResult = new PurchaseResult((BillingResponseCode) responseCode, (List) uniquePurchases);
          controller.userSubject.b(finalPurchaseResult);
          fb.j_2 unit = fb.j_2.a;
        } finally {
          lock.unlock();
        }
        break;


      default:

        controller = this.controller;
        ia.c_2 disposable = (ia.c_2) p0;
        qb.i_2.e(controller, "this$0");
        BillingApi billingApi = controller.billingApi;
        billingApi.getClass();
        s_2 subscriptionRef = new s_2<>();
        subscriptionRef.a = ((PaymentApi) billingApi.m.a).e().h(cb.a_2.c).d(cb.a_2.a).e(new ErrorAndResultConsumer(billingApi, subscriptionRef, 1), new PurchaseListConsumer(billingApi, subscriptionRef, 1));
        break;
    }
  }
}
