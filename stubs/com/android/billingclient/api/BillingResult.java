/*
 * Stand-in for the Play billing library's BillingResult (com.android.billingclient.api), which
 * can't be had here: a response code and its debug message, as the billing stand-in answers them.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
