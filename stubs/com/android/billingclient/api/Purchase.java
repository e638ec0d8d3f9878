/*
 * Stand-in for the Play billing library's Purchase (com.android.billingclient.api): a purchase as
 * the billing service reports it, held as its JSON. Only the billing stand-in makes these, and
 * only when a test has set it to paid.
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

    public String getOriginalJson() {
        return originalJson;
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
