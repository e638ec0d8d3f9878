/*
 * Stand-in for the Play billing library's Purchase (com.android.billingclient.api): a purchase as
 * the billing service reports it, held as its JSON. The billing stand-in, which answers unpaid,
 * makes none; the app makes them from the purchases it has stored.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String originalJson;
    /** The parsed purchase JSON that the app reads its fields from. */
    public final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Purchase && originalJson.equals(((Purchase) other).originalJson);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }
}
