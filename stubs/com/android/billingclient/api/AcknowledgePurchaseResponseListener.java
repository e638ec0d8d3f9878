/*
 * Stand-in for the Play billing library's AcknowledgePurchaseResponseListener (com.android.billingclient.api): the callback that
 * the billing stand-in answers through.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
