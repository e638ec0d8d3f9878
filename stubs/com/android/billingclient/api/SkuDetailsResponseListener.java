/*
 * Stand-in for the Play billing library's SkuDetailsResponseListener (com.android.billingclient.api): the callback that
 * the billing stand-in answers through.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails);
}
