/*
 * Stand-in for the Play billing library's PurchasesUpdatedListener (com.android.billingclient.api): the callback that
 * the billing stand-in answers through.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
