/*
 * Runs one Alipay payment as a Callable and reports the outcome through the BillingService. call
 * blocks its thread until PayTask.pay returns the result text. That text is parsed into a
 * PayResult for the sku. The purchase is then sent for verification, a purchase result is pushed
 * for two accepted statuses, and a RunnableTask carrying the parsed result is posted to the
 * activity's UI thread.
 */
package billing2;

import android.app.Activity;

import app.billing4.PayResult;
import app.billing5.AliPayPurchaseResult;
import app.style.preview.RunnableTask;

import com.alipay.sdk.app.PayTask;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

public final class PayCallable implements Callable {
    public final String sku;
    public final Activity activity;
    public final String paymentInfo;
    public final String transactionId;

    @Override
    public final Object call() {
        BillingService localBillingService = this.owner;
        Activity activivity = this.activity;
        String payInfo = this.paymentInfo;
        String product = this.sku;
        String transaction = this.transactionId;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(localBillingService, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activivity, "$activity");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(payInfo, "$paymentInfo");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(product, "$sku");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(transaction, "$transactionId");
        String payResultText = new PayTask(activivity).pay(payInfo, true);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(payResultText, "aliPay.pay(paymentInfo, true)");
        PayResult payResult = new PayResult(payResultText, product);
        String strResultStatus = payResult.resultStatus;
        // Verification is requested with the sku and transaction id before the status is checked,
        // whatever the status is.
        localBillingService.billingApi.verifyPurchase(product, transaction);
        String[] strArr = new String[]{"9000", "8000"};
        // Only these two statuses emit a purchase result, carrying the status and an empty
        // purchase list. Every status still reaches the UI task below.
        if (Arrays.asList(strArr).contains(strResultStatus)) {
            localBillingService.purchaseSubject.onNext(new AliPayPurchaseResult(strResultStatus, Collections.emptyList()));
        }
        activivity.runOnUiThread(new RunnableTask(4, localBillingService, payResult));
        return kotlin.Unit.INSTANCE;
    }

    /**
     * Argument order differs from field order: the first string is the payment info, the second
     * the sku and the third the transaction id.
     */
    public PayCallable(BillingService paramStoreObject, Activity paramActivity, String paramString1, String paramString2, String paramString3) {
        this.owner = paramStoreObject;
        this.activity = paramActivity;
        this.paymentInfo = paramString1;
        this.sku = paramString2;
        this.transactionId = paramString3;
    }

    public final BillingService owner;
}
