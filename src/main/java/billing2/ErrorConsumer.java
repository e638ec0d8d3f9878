package billing2;

import app.billing5.PurchaseResult;

public final class ErrorConsumer implements ka.c_2 {
  public final int kind;
  public final PurchaseHandler controller;

  public ErrorConsumer(PurchaseHandler controller, int kind) {
    this.kind = kind;
    this.controller = controller;
  }

  @Override
  public final void accept(Object p0) {
    switch (kind) {
      case 0:
        PurchaseHandler controller = this.controller;
        Throwable error = (Throwable) p0;
        qb.i_2.e(controller, "this$0");
        controller.userSubject.b(new PurchaseResult());
        break;
      default:
        controller = this.controller;
        error = (Throwable) p0;

        qb.i_2.e(controller, "this$0");
        controller.restoring.set(false);
        controller.userSubject.b(new PurchaseResult());
    }
  }

}
