/*
 * Two callbacks for a PurchaseHandler, chosen by kind. Kind 0 takes a purchase result, appends its
 * purchases after the handler's stored ones and emits the merged result on the user subject. Any
 * other kind runs on subscription and starts the payment server check through the billing API's
 * payment service.
 */
package billing2;

import app.billing2.ErrorAndResultConsumer;
import app.billing2.PurchaseListConsumer;
import app.billing2.PurchaseManager;
import app.billing5.BillingResponseCode;
import app.billing5.RenreriaPurchaseResult;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class PurchaseStateConsumer implements io.reactivex.functions.Consumer<Object> {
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
        RenreriaPurchaseResult p01 = (RenreriaPurchaseResult) p0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        ReentrantLock lock = controller.lock;
        // The lock covers both the read of purchases and the emit, so subscribers that react
        // synchronously run while the lock is held.
        lock.lock();
        try {
          BillingResponseCode responseCode = p01.getResponseCode();
          // Stored purchases come first, distinct drops later equal entries, and the incoming
          // response code is kept.
          Object uniquePurchases = kotlin.collections.CollectionsKt.distinct(kotlin.collections.CollectionsKt.plus((java.util.Collection) controller.purchases, (Iterable) p01.getPurchases()));

          RenreriaPurchaseResult finalPurchaseResult = new RenreriaPurchaseResult((BillingResponseCode) responseCode, (List) uniquePurchases);
          controller.userSubject.onNext(finalPurchaseResult);
          kotlin.Unit unit = kotlin.Unit.INSTANCE;
        } finally {
          lock.unlock();
        }
        break;


      default:

        controller = this.controller;
        io.reactivex.disposables.Disposable disposable = (io.reactivex.disposables.Disposable) p0;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controller, "this$0");
        PurchaseManager billingApi = controller.billingApi;
        billingApi.getClass();
        // The payment server's check sets the auth state: true when it answers, false on error.
        kotlin.jvm.internal.Ref.ObjectRef subscriptionRef = new kotlin.jvm.internal.Ref.ObjectRef();
        // The ref is filled only after subscribe returns. Both consumers receive the same ref,
        // which holds this subscription's Disposable.
        subscriptionRef.element = billingApi.getApiService().getPaymentApi().checkServer().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.single()).subscribe(new ErrorAndResultConsumer(billingApi, subscriptionRef, 1), new PurchaseListConsumer(billingApi, subscriptionRef, 1));
        break;
    }
  }
}
