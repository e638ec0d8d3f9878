package billing2;

import androidx.navigation.s_2;

import app.billing5.BillingPurchase;
import app.billing5.BillingResponseCode;
import app.billing5.GooglePlayPurchase;
import app.billing5.PurchaseResult;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzfz;
import com.google.android.gms.internal.play_billing.zzga;
import com.google.android.gms.internal.play_billing.zzgd;
import com.google.android.gms.internal.play_billing.zzge;
import com.google.android.gms.internal.play_billing.zzgg;
import com.google.android.gms.internal.play_billing.zzgk;
import com.google.android.gms.internal.play_billing.zzgz;
import com.google.android.gms.internal.play_billing.zzhb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.reactive2.o;
import app.reactive2.p_2;
import app.reactive2.q_2;
import app.reactive2.r_2;

import z2.w_2;

public final class PurchaseQueryHandler implements z2.g_2, ka.d_2 {

  public final int kind;
  public final List allPurchases;
  public final PurchaseHandler controller;

  public PurchaseQueryHandler(List allPurchases, PurchaseHandler controller, int kind) {
    this.kind = kind;
    this.allPurchases = allPurchases;
    this.controller = controller;
  }

  public PurchaseQueryHandler(PurchaseHandler controller, List allPurchases) {
    this.kind = 1;
    this.controller = controller;
    this.allPurchases = allPurchases;
  }


  // Handles the in-app purchase query (kind 0) and the following subscription query.
  public final void a(com.android.billingclient.api.a_2 billingResult, List purchases) {
    switch (kind) {
      case 0: {
        qb.i_2.e(allPurchases, "$allPurchases");
        qb.i_2.e(controller, "this$0");
        qb.i_2.e(billingResult, "billingResult");
        qb.i_2.e(purchases, "purchaseList");
        int responseCode = billingResult.a;
        zzga failurePayload = null;
        zzge successPayload = null;
        if (responseCode != 0) {
          controller.processPurchases(null);
        } else {
          gb.h.u(purchases, allPurchases);
          z2.c_2 client = (z2.c_2) controller.client;
          com.android.billingclient.api.a_2 billingResult2;
          // log whether a subscription query is possible
          if (!client.e()) {
            billingResult2 = com.android.billingclient.api.b_2.l;
            if (billingResult2.a != 0) {
              client.k(w_2.a(2, 5, billingResult2));
            } else {
              client.l(w_2.b(5));
            }
          } else {
            com.android.billingclient.api.a_2 okResult = com.android.billingclient.api.b_2.a;
            if (client.i) {
              billingResult2 = com.android.billingclient.api.b_2.k;
            } else {
              billingResult2 = com.android.billingclient.api.b_2.n;
            }
            if (billingResult2.a != 0) {
              int logVersion = w_2.a;
              try {
                zzfz payloadBuilder = zzga.zzy();
                zzgg resultBuilder = zzgk.zzy();
                resultBuilder.zzn(billingResult2.a);
                resultBuilder.zzm(billingResult2.b);
                resultBuilder.zzo(9);
                payloadBuilder.zzl(resultBuilder);
                payloadBuilder.zzn(5);
                zzgz detailsBuilder = zzhb.zzy();
                detailsBuilder.zzl(2);
                payloadBuilder.zzm((zzhb) detailsBuilder.zzf());
                failurePayload = (zzga) payloadBuilder.zzf();
              } catch (Exception e) {
                zzb.zzl("BillingLogger", "Unable to create logging payload", e);
              }
              client.k(failurePayload);
            } else {
              int logVersion = w_2.a;
              try {
                zzgd payloadBuilder = zzge.zzy();
                payloadBuilder.zzm(5);
                zzgz detailsBuilder = zzhb.zzy();
                detailsBuilder.zzl(2);
                payloadBuilder.zzl((zzhb) detailsBuilder.zzf());
                successPayload = (zzge) payloadBuilder.zzf();
              } catch (Exception e) {
                zzb.zzl("BillingLogger", "Unable to create logging payload", e);
              }
              client.l(successPayload);
            }
          }

          if (billingResult2.a == 0) {
            z2.i_2.a_2 subsQueryParams = new z2.i_2.a_2();
            subsQueryParams.a = "subs";
            z2.i_2 subParams = new z2.i_2(subsQueryParams);
            controller.client.b(subParams, new PurchaseQueryHandler(allPurchases, controller, 2));
          } else {
            controller.clearAndProcessPurchases(allPurchases);
          }
        }
        break;
      }
      default:
        qb.i_2.e(allPurchases, "$allPurchases");
        qb.i_2.e(controller, "this$0");
        qb.i_2.e(billingResult, "SUBSbillingResult");
        qb.i_2.e(purchases, "SUBSPurchaseList");
        int responseCodeSUBS = billingResult.a;
        if (responseCodeSUBS != 0) {
          controller.clearAndProcessPurchases(allPurchases);
        } else {
          gb.h.u(purchases, allPurchases);
          controller.clearAndProcessPurchases(allPurchases);
        }
        break;
    }
  }


  // Merges the newly processed purchases into the known purchases and builds the result observable.
  @Override
  public Object apply(Object arg0) {
    PurchaseHandler controller = this.controller;
    List acknowledgedPurchases = allPurchases;
    List processedPurchases = (List) arg0;

    qb.i_2.e(controller, "this$0");
    qb.i_2.e(acknowledgedPurchases, "$acknowledgedPurchases");
    qb.i_2.e(processedPurchases, "processedPurchases");

    BillingResponseCode responseCode = BillingResponseCode.OK;

    ArrayList difference = gb.j_2.E(processedPurchases, acknowledgedPurchases);

    // convert the data type and check state
    int size = gb.f_2.s(difference);
    ArrayList googlePlayPurchases = new ArrayList<>(size);
    Iterator purchaseIterator = difference.iterator();
    while (purchaseIterator.hasNext()) {
      Purchase purchase = (Purchase) purchaseIterator.next();
      int purchaseState;
      if (purchase.c.optInt("purchaseState", 1) != 4) {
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
    finalGooglePlayPurchasesLock.lock();

    try {
      gb.h.u(controller.purchases, finalGooglePlayPurchases);
      fb.j_2 unit = fb.j_2.a;
    } finally {
      finalGooglePlayPurchasesLock.unlock();
    }

    // replace any existing purchase of the same product with the new one
    for (BillingPurchase newGooglePlayPurchase : (ArrayList<BillingPurchase>) googlePlayPurchases) {
      gb.h.v(finalGooglePlayPurchases, new ProductEqualityFilter(newGooglePlayPurchase));
      finalGooglePlayPurchases.add(newGooglePlayPurchase);
    }
    PurchaseResult finalGooglePlayPurchaseResult = new PurchaseResult(responseCode, finalGooglePlayPurchases);

    // Since this is the full purchase list, the `purchases` field can be replaced.
    ReentrantLock purchasesLock = controller.lock;
    purchasesLock.lock();
    try {
      List finalPurchases = Collections.unmodifiableList(finalGooglePlayPurchaseResult.purchases);
      qb.i_2.d(finalPurchases, "unmodifiableList(finalGooglePlayPurchaseResult.purchases)");
      controller.purchases = finalPurchases;
      fb.j_2 unit = fb.j_2.a;
    } finally {
      purchasesLock.unlock();
    }

    p_2 subscribedSource = controller.billingApi.c.h(cb.a_2.c);
    PurchaseStateConsumer onSubscribeConsumer = new PurchaseStateConsumer(controller, 1);
    ta.b_2 doOnSubscribe = new ta.b_2<>(subscribedSource, onSubscribeConsumer);
    r_2 wrappedSource = new r_2<>(doOnSubscribe);
    b3.c_2 filterPredicate = new b3.c_2(4);
    ta.j_2 skuDetailObservable = new ta.d_2<>(wrappedSource, filterPredicate).d(cb.a_2.a);

    PurchaseResultMapper resultMapper = new PurchaseResultMapper(controller, finalGooglePlayPurchaseResult, 0);
    int bufferSize = fa.d_2.a;
    s_2.r(bufferSize, "bufferSize");
    fa.m_2 finalAns;
    if ((Object) skuDetailObservable instanceof na.e_2) {
      Object value = ((na.e_2) (Object) skuDetailObservable).call();
      if (value == null) {
        finalAns = ta.c_2.a;
      } else {
        finalAns = new ta.m_2.b_2<>(resultMapper, value);
      }
    } else {
      finalAns = new q_2<>(skuDetailObservable, resultMapper, bufferSize);
    }

    finalAns.getClass();
    o lastResult = new o<>(finalAns, finalGooglePlayPurchaseResult);
    return new ua.g_2<>(lastResult, null, finalGooglePlayPurchaseResult);
  }
}
