/*
 * Stand-in for the inking engine SDK's JSON helper (the maker's library, which can't be had):
 * typed reads of a JSONObject with defaults for absent keys.
 */
package com.renreria.inkingengine.sdk;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonHelper {

    private JsonHelper() {
    }

    static int getInt(JSONObject object, String key) throws JSONException {
        return object.getInt(key);
    }

    static boolean getBoolean(JSONObject object, String key, boolean defaultValue) throws JSONException {
        return object.has(key) ? object.getBoolean(key) : defaultValue;
    }

    static String getString(JSONObject object, String key, String defaultValue) throws JSONException {
        return object.has(key) ? object.getString(key) : defaultValue;
    }

    static float getFloat(JSONObject object, String key, float defaultValue) throws JSONException {
        return object.has(key) ? (float) object.getDouble(key) : defaultValue;
    }

    static JSONObject getJSONObjectOrNull(JSONObject object, String key) {
        return object.optJSONObject(key);
    }
}
