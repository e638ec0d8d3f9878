/*
 * Collects a PurchaseHandler's owned purchases from the billing client and merges the processed
 * ones into the handler's stored purchase list. As a response listener, kind 0 takes the in-app
 * answer and, when subscriptions are supported, chains a subscription query whose listener is a
 * second instance of this class. Every listener path ends in processPurchases or
 * clearAndProcessPurchases on the handler. As an RxJava Function, it takes the purchases returned
 * by processing, replaces the stored list under the handler's lock, and returns a Single that may
 * add the purchases known to the payment server.
 */
package billing2;

import app.billing5.BillingPurchase;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlayPurchase;
import app.billing5.RenreriaPurchaseResult;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseQueryHandler implements PurchasesResponseListener, Function<List<Purchase>, SingleSource<RenreriaPurchaseResult>> {

  /**
   * Selects the listener branch: 0 handles the in-app answer and any other value the subscription
   * answer. apply does not read it.
   */
  public final int kind;
  /**
   * One mutable list is shared by the chained queries: the in-app listener fills it and hands it
   * on, and the subscription listener adds to it. In apply it is read as the already acknowledged
   * purchases.
   */
  public final List allPurchases;
  public final PurchaseHandler controller;

  public PurchaseQueryHandler(List allPurchases, PurchaseHandler controller, int kind) {
    this.kind = kind;
    this.allPurchases = allPurchases;
    this.controller = controller;
  }

  /**
   * Sets kind 1, which the listener treats as the subscription branch.
   */
  public PurchaseQueryHandler(PurchaseHandler controller, List allPurchases) {
    this.kind = 1;
    this.controller = controller;
    this.allPurchases = allPurchases;
  }


  // Handles the in-app purchase query (kind 0) and the following subscription query.
  @Override
  public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
    switch (kind) {
      case 0: {
        Intrinsics.checkNotNullParameter(allPurchases, "$allPurchases");
        Intrinsics.checkNotNullParameter(controller, "this$0");
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        Intrinsics.checkNotNullParameter(purchases, "purchaseList");
        int responseCode = billingResult.getResponseCode();
        if (responseCode != 0) {
          // On any non-OK code, the in-app purchases are dropped, null is passed on, and no
          // subscription query is made.
          controller.processPurchases(null);
        } else {
          // Added before the subscription check, so these purchases are processed on either branch
          // below.
          allPurchases.addAll(purchases);
          // A subscription query is possible only when the connected client supports them.
          BillingResult billingResult2 = controller.client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);

          if (billingResult2.getResponseCode() == 0) {
            QueryPurchasesParams.Builder subsQueryParams = QueryPurchasesParams.newBuilder();
            subsQueryParams.setProductType("subs");
            QueryPurchasesParams subParams = subsQueryParams.build();
            // The next listener gets the same list instance and finishes the chain itself.
            controller.client.queryPurchasesAsync(subParams, new PurchaseQueryHandler(allPurchases, controller, 2));
          } else {
            controller.clearAndProcessPurchases(allPurchases);
          }
        }
        break;
      }
      default:
        Intrinsics.checkNotNullParameter(allPurchases, "$allPurchases");
        Intrinsics.checkNotNullParameter(controller, "this$0");
        Intrinsics.checkNotNullParameter(billingResult, "SUBSbillingResult");
        Intrinsics.checkNotNullParameter(purchases, "SUBSPurchaseList");
        int responseCodeSUBS = billingResult.getResponseCode();
        if (responseCodeSUBS != 0) {
          // A failed subscription query still processes the in-app purchases already in the list.
          controller.clearAndProcessPurchases(allPurchases);
        } else {
          allPurchases.addAll(purchases);
          controller.clearAndProcessPurchases(allPurchases);
        }
        break;
    }
  }


  // Merges the newly processed purchases into the known purchases and builds the result observable.
  @Override
  public SingleSource<RenreriaPurchaseResult> apply(List<Purchase> arg0) {
    PurchaseHandler controller = this.controller;
    List acknowledgedPurchases = allPurchases;
    List processedPurchases = (List) arg0;

    Intrinsics.checkNotNullParameter(controller, "this$0");
    Intrinsics.checkNotNullParameter(acknowledgedPurchases, "$acknowledgedPurchases");
    Intrinsics.checkNotNullParameter(processedPurchases, "processedPurchases");

    BillingResponseCode responseCode = BillingResponseCode.OK;

    // Newly processed purchases come first, then the acknowledged ones. A product present in both
    // appears twice, and the loop below keeps the later entry.
    ArrayList difference = new ArrayList(CollectionsKt.plus((java.util.Collection) processedPurchases, (Iterable) acknowledgedPurchases));

    // convert the data type and check state
    int size = difference.size();
    ArrayList googlePlayPurchases = new ArrayList<>(size);
    Iterator purchaseIterator = difference.iterator();
    while (purchaseIterator.hasNext()) {
      Purchase purchase = (Purchase) purchaseIterator.next();
      int purchaseState;
      // Trace: a stored purchaseState of 4 gives state 2 and billing state 1. Any other value, or
      // a missing key read as 1, gives state 1 and billing state 3.
      if (purchase.json.optInt("purchaseState", 1) != 4) {
        purchaseState = 1;
      } else {
        purchaseState = 2;
      }
      int billingPurchaseState = 4;
      if (purchaseState == 1) {
        billingPurchaseState = 3;
      } else if (purchaseState == 2) {
        billingPurchaseState = 1;
      }

      googlePlayPurchases.add(new GooglePlayPurchase(purchase, billingPurchaseState));
    }

    // get all current local purchases first
    ArrayList finalGooglePlayPurchases = new ArrayList<>();
    ReentrantLock finalGooglePlayPurchasesLock = controller.lock;
    // The lock is held only to copy the current list; merging happens after it is released.
    finalGooglePlayPurchasesLock.lock();

    try {
      finalGooglePlayPurchases.addAll(controller.purchases);
    } finally {
      finalGooglePlayPurchasesLock.unlock();
    }

    // replace any existing purchase of the same product with the new one
    for (BillingPurchase newGooglePlayPurchase : (ArrayList<BillingPurchase>) googlePlayPurchases) {
      // Each new purchase removes the entries the filter matches and is then appended, so every
      // product stays once, in the order of its last appearance. Example: current [A1, B1] and new
      // [A2] give [B1, A2].
      CollectionsKt.removeAll((List) finalGooglePlayPurchases, new ProductEqualityFilter(newGooglePlayPurchase));
      finalGooglePlayPurchases.add(newGooglePlayPurchase);
    }
    RenreriaPurchaseResult finalGooglePlayPurchaseResult = new RenreriaPurchaseResult(responseCode, finalGooglePlayPurchases);

    // Since this is the full purchase list, the `purchases` field can be replaced.
    ReentrantLock purchasesLock = controller.lock;
    purchasesLock.lock();
    try {
      // Stored as an unmodifiable view, so code reading controller.purchases cannot change the
      // list through it.
      List finalPurchases = Collections.unmodifiableList(finalGooglePlayPurchaseResult.getPurchases());
      Intrinsics.checkNotNullExpressionValue(finalPurchases, "unmodifiableList(finalGooglePlayPurchaseResult.purchases)");
      controller.purchases = finalPurchases;
    } finally {
      purchasesLock.unlock();
    }

    // The first answer of the payment server's check decides: when it answered, the stored
    // purchases are merged in. The last merged result is returned, or this one without it.
    Observable<Boolean> subscribedSource = controller.billingApi.getAuthObservable().subscribeOn(Schedulers.io());
    // This consumer runs on subscription and starts the payment server check, so the check begins
    // only when the returned Single is subscribed.
    PurchaseStateConsumer onSubscribeConsumer = new PurchaseStateConsumer(controller, 1);
    Observable<Boolean> skuDetailObservable = subscribedSource.doOnSubscribe(onSubscribeConsumer).take(1)
        .filter(reachable -> reachable).observeOn(Schedulers.single());

    PurchaseResultMapper resultMapper = new PurchaseResultMapper(controller, finalGooglePlayPurchaseResult, 0);
    Observable<RenreriaPurchaseResult> finalAns = skuDetailObservable.concatMap(resultMapper);
    // Example: if the first auth value is false, the filter drops it, concatMap emits nothing, and
    // last returns the local result. An error in any step also returns the local result.
    Single<RenreriaPurchaseResult> lastResult = finalAns.last(finalGooglePlayPurchaseResult);
    return lastResult.onErrorReturnItem(finalGooglePlayPurchaseResult);
  }
}
