/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is not served by the
 * registries this project can reach). Only the members the app calls: the instance and the
 * collection switch, which, as in the real library, is kept across app sessions (in the app's
 * shared preferences file "firebase_analytics"). Nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final SharedPreferences prefs;

    private FirebaseAnalytics(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean("collection_enabled", enabled).apply();
    }
}
