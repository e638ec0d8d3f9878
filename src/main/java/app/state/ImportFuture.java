/*
 * Wraps an import job so that its end, whether normal or cancelled, is reported to the user and to
 * the app. When the task finishes, done() marks cancellation on the intent. Then, on the service's
 * executor, it removes the cancel receiver, posts a success or failure notification unless the
 * import was cancelled, broadcasts the intent locally and shuts the service down. The service
 * reference supplies the executor, receiver, resources and book title used across these steps.
 */
package app.state;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import app.device.NotificationHelper;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.cloud.BookContentGenerationService;

import java.util.concurrent.FutureTask;

public final class ImportFuture extends FutureTask<String> {

    public final BookContentGenerationService s;
    public final Intent i;

    public ImportFuture(final BookContentGenerationService service, final ImportTask task, final Intent intent) {
        // The fixed result "completed" is only what get() returns; the real outcome travels in the
        // intent's result_code extra.
        super(task, "completed");
        s = service;
        i = intent;
    }

    @Override
    public boolean cancel(final boolean interrupt) {
        return super.cancel(interrupt);
    }

    @Override
    public void done() {
        // FutureTask calls done() once the task ends, whether it ran to the end, threw or was
        // cancelled; only the cancel case stamps code 8 here.
        if (isCancelled()) {
            i.putExtra("result_code", 8);
        }
        // The remaining work is handed to the service's executor rather than run on the thread
        // that finished or cancelled the task.
        s.executor.execute(new Runnable() {
                @Override
                public void run() {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(s);
                    BookContentGenerationService.CancelTaskReceiver<String> receiver = s.cancelReceiver;
                    if (receiver != null) {
                        broadcastManager.unregisterReceiver(receiver);
                    }
                    // A missing result_code reads as 4, which falls into the failure branch below,
                    // as does any code other than 5.
                    int resultCode = i.getIntExtra("result_code", 4);
                    // 8 means cancelled: no notification then
                    if (resultCode != 8) {
                        int icon;
                        String text;
                        if (resultCode != 5) {
                            icon = R.drawable.icon_new_book_import_fail_small;
                            text = s.getResources().getString(R.string.notification_generate_failed_text, s.bookTitle);
                        } else {
                            icon = R.drawable.icon_new_book_generated_small;
                            text = s.getResources().getString(R.string.notification_generate_successful_text, s.bookTitle);
                        }
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.MAIN");
                        intent.setComponent(new ComponentName(s.getApplicationContext(), LauncherActivity.class));
                        intent.setFlags(268435456);
                        intent.addFlags(536870912);
                        PendingIntent contentIntent;
                        if (Build.VERSION.SDK_INT >= 31) {
                            contentIntent = PendingIntent.getActivity(s, 0, intent, 67108864);
                        } else {
                            contentIntent = PendingIntent.getActivity(s, 0, intent, 134217728);
                        }
                        // The channel is created before building, since the builder below targets
                        // the "Bamboo_paper" channel id.
                        NotificationHelper.createChannel(s.getBaseContext());
                        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(s.getApplicationContext(), "Bamboo_paper");
                        builder.setAutoCancel(true);
                        builder.setContentTitle(s.getResources().getString(R.string.app_name));
                        builder.setContentText(text);
                        builder.setSmallIcon(icon);
                        builder.setContentIntent(contentIntent);
                        builder.setTicker(text);
                        ((NotificationManager) s.getSystemService("notification")).notify(2, builder.build());
                    }
                    // The broadcast goes out in every case, cancellation included, after any
                    // notification and before the service stops itself.
                    broadcastManager.sendBroadcast(i);
                    s.stopForeground(true);
                    s.stopSelf();
                }
            });
    }
}
