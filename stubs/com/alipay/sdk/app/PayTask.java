/*
 * Stand-in for AliPay's PayTask (com.alipay.sdk.app), whose payment SDK can't be had here. It
 * answers unpaid: every payment ends as cancelled by the user (resultStatus 6001), in the
 * "key={value};" form that the app's PayResult reads.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={Payment cancelled};result={}";
    }
}
