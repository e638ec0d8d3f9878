package app.device;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.ui2.DeferredTask;

/**
 * Opens a web page, such as a survey or a learn-more link, in the browser.
 */
public final class SurveyLauncher {
    private SurveyLauncher() {
    }

    /**
     * Without a browser the user is told so in a dialog.
     */
    public static void launch(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            activity.runOnUiThread(new DeferredTask(activity, 2));
        }
    }
}
