/*
 * Stand-in for the Play billing library's BillingResult (com.android.billingclient.api), part of
 * the billing stand-in (see BillingClient for why): the response code that it answers with.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
