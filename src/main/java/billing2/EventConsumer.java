package billing2;

import app.billing5.SkuDetailsResult;

public final class EventConsumer implements ka.c_2 {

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
        SkuDetailsResult p01 = (SkuDetailsResult) p0;
        qb.i_2.e(controller, "this$0");
        controller.statusSubject.b(p01);
        break;
      default:
        controller = this.controller;
        ia.c_2 p02 = (ia.c_2) p0;
        qb.i_2.e(controller, "this$0");
        controller.billingApi.b();
        controller.billingApi.a();
        break;
    }
  }
}
