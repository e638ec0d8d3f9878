/*
 * Stand-in for the Play billing library's PurchasesResponseListener (com.android.billingclient.api): the callback that
 * the billing stand-in answers through.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
