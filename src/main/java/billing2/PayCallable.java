package billing2;

import android.app.Activity;

import androidx.navigation.s_2;

import app.billing4.PayResult;
import app.style.preview.RunnableTask;

import com.alipay.sdk.app.PayTask;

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
        qb.i_2.e(localBillingService, "this$0");
        qb.i_2.e(activivity, "$activity");
        qb.i_2.e(payInfo, "$paymentInfo");
        qb.i_2.e(product, "$sku");
        qb.i_2.e(transaction, "$transactionId");
        String payResultText = new PayTask(activivity).pay(payInfo, true);
        qb.i_2.d(payResultText, "aliPay.pay(paymentInfo, true)");
        PayResult payResult = new PayResult(payResultText, product);
        String strResultStatus = payResult.resultStatus;
        localBillingService.billingApi.c(product, transaction);
        String[] strArr = new String[]{"9000", "8000"};
        if (s_2.k(strArr).contains(strResultStatus)) {
            localBillingService.purchaseSubject.b(payResult);
        }
        activivity.runOnUiThread(new RunnableTask(4, localBillingService, payResult));
        return fb.j_2.a;
    }

    public PayCallable(BillingService paramStoreObject, Activity paramActivity, String paramString1, String paramString2, String paramString3) {
        this.owner = paramStoreObject;
        this.activity = paramActivity;
        this.paymentInfo = paramString1;
        this.sku = paramString2;
        this.transactionId = paramString3;
    }

    public final BillingService owner;
}
