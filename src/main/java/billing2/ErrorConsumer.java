/*
 * Turns a failed stream into an empty purchase result on the handler's user subject, so listeners
 * get a result rather than an error. Kind 0 does only that, while any other kind first clears the
 * restoring flag.
 */
package billing2;

import app.billing5.RenreriaPurchaseResult;

public final class ErrorConsumer implements io.reactivex.functions.Consumer<Object> {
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
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        controller.userSubject.onNext(new RenreriaPurchaseResult());
        break;
      default:
        controller = this.controller;
        error = (Throwable) p0;

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        // Cleared before the emit, so listeners that react to the result at once already see
        // restoring as false.
        controller.restoring.set(false);
        controller.userSubject.onNext(new RenreriaPurchaseResult());
    }
  }

}
