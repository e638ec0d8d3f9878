/*
 * Registers the app's notification channel on Android 8.0 and later, and converts display surface
 * rotation constants to degrees. createChannel leaves an existing channel alone only when its name
 * already matches the app's current name; otherwise it creates one under the fixed id. The two
 * methods share no state.
 */
package app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.renreria.bamboopapertab.R;


public final class NotificationHelper {

    /**
     * Creates a new {@link android.app.NotificationChannel} if needed.
     *
     * @param ctx a context.
     */
    public static void createChannel(@NonNull final Context ctx) {
        // Notification channels exist only from API 26, so older platforms have nothing to
        // register and return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        final String appName = ctx.getString(R.string.app_name);
        final NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? manager.getNotificationChannel("Bamboo_paper") : null;
        // A missing channel, or one whose name differs from the current app name, falls through.
        // Creating a channel with an id that already exists updates that channel's name.
        if (channel != null && appName.equals(channel.getName().toString())) return;

        final String id = "Bamboo_paper";
        // IMPORTANCE_NONE means notifications posted to this channel are not shown.
        final int importance = NotificationManager.IMPORTANCE_NONE;

        final NotificationChannel newChannel = new NotificationChannel(id, appName, importance);
        newChannel.setLightColor(ctx.getColor(R.color.bamboo_cyan));
        newChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(newChannel);
        }
    }

    public static int surfaceRotationToDegrees(int surfaceRotation) {
        if (surfaceRotation == Surface.ROTATION_0) {
            return 0;
        } else if (surfaceRotation == Surface.ROTATION_90) {
            return 90;
        } else if (surfaceRotation == Surface.ROTATION_180) {
            return 180;
        } else if (surfaceRotation == Surface.ROTATION_270) {
            return 270;
        }
        // Any value other than the four Surface rotation constants yields -1.
        return -1;
    }
}
