package androidx.navigation.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Helper class that the app's code reaches under this name: static helpers of the app's screens.
 */
public final class b_2 {
    private b_2() {
    }

    /**
     * Opens the app's store listing, in the store app when inStoreApp, else in the browser. False
     * when nothing can show it.
     */
    public static boolean s(Activity activity, boolean inStoreApp) {
        String page = (inStoreApp ? "market://details?id=" : "https://play.google.com/store/apps/details?id=")
                + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
