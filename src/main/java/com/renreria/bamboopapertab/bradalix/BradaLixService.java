/*
 * Runs book import and export jobs as an Android started service. onStartCommand maps the intent
 * action to one of several ImportController tasks, gives it the settings, path and persistence
 * services fetched in onCreate, and registers this service as the task's ProgressListener. Import
 * progress arrives as six weighted steps. These are combined into one percentage that drives an
 * ongoing notification with id 1, is saved in SyncSettings and is sent as a local broadcast. The
 * notification's cancel button goes through CancelNotificationReceiver, and isServiceRunning lets
 * callers check for a live instance.
 */
package com.renreria.bamboopapertab.bradalix;


import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.bradalix.io.BookExportTask;
import app.bradalix.io.BookExportTask2;
import app.bradalix.io.BookImportTask;
import app.bradalix.io.BookImportTask2;
import app.bradalix.io.BookImportTask3;
import app.bradalix.io.ExportTask2;
import app.bradalix.io.ImportController;
import app.bradalix.io.ProgressListener;
import app.billing3.StoreManager;
import app.device.NotificationHelper;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;
import settings.SyncSettings;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import kotlin.jvm.internal.Ref;

public class BradaLixService extends Service implements ProgressListener {

    // weights of the six import steps, summing to 100
    public static final int[] stepWeights = new int[]{5, 10, 10, 10, 60, 5};
    /**
     * Looked up in onCreate under custom service names of the application context. onStartCommand
     * passes these to every task it creates, and Android always calls onCreate before the first
     * start request.
     */
    public DataPersistence persistenceManager;
    public PathResolver pathResolver;
    /**
     * Last combined percentage from updateImportProgress. It lies within 0 to 100 when each step
     * fraction is within 0 to 1, and it is shown in the notification and broadcast.
     */
    public int progress;
    public SyncSettings prefsManager;
    /**
     * Passed only to the tasks for the BAMBOOPAPER and BP_WILL import actions.
     */
    public StoreManager exchangeRepository;

    /**
     * Created on the first progress update and reused afterwards, so the content intent and cancel
     * action are set up once per service instance.
     */
    public NotificationCompat.Builder notificationBuilder;

    /**
     * Latest fraction reported for each step, indexed like stepWeights. Entries keep their value
     * until overwritten, so finished steps keep counting toward the total.
     */
    public float[] stepProgress = new float[6];

    /**
     * Scans running services for this class. A record with a nonzero pid counts as running. A
     * record with pid 0 has no process, so the leftover notification id 1 is cancelled and false
     * is returned. Since Android O, getRunningServices lists only the caller's own services, which
     * is enough for this check.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BradaLixService.class.getName().equals(service.service.getClassName())) {
                if(service.pid != 0) {
                    return true;
                } else {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(1);
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        persistenceManager = (DataPersistence) this.getApplicationContext().getSystemService("dataPersistenceManager");
        pathResolver = (PathResolver) this.getApplicationContext().getSystemService("pathResolver");
        prefsManager = (SyncSettings) this.getApplicationContext().getSystemService("IPrefsManager");
        exchangeRepository = StoreManager.Companion.getInstance(this.getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action not listed below leaves task null, so nothing runs and nothing is recorded in
        // settings.
        final String action = intent.getAction();
        ImportController task = null;
        switch (action) {
            case "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BAMBOOPAPER":
                task = new BookImportTask(getApplicationContext(), prefsManager, pathResolver, persistenceManager, exchangeRepository);
                break;
            case "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_BP_WILL":
                task = new BookImportTask3(getApplicationContext(), prefsManager, pathResolver, persistenceManager, exchangeRepository);
                break;
            // Both WILL sources share one import task, and that task takes no StoreManager.
            case "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_MATE_WILL":
            case "com.renreria.bamboopapertab.BradaLixService.IMPORT_BOOK_CLOUD_WILL":
                task = new BookImportTask2(getApplicationContext(), prefsManager, pathResolver, persistenceManager);
                break;
            case "com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_BAMBOOPAPER":
                task = new BookExportTask(getApplicationContext(), prefsManager, pathResolver, persistenceManager);
                break;
            case "com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK":
                task = new ExportTask2(getApplicationContext(), prefsManager, pathResolver, persistenceManager);
                break;
            case "com.renreria.bamboopapertab.BradaLixService.EXPORT_BOOK_PDF":
                task = new BookExportTask2(getApplicationContext(), prefsManager, pathResolver, persistenceManager);
                break;
        }

        if (task != null) {
            // The action and result value 9 are written before startImport, so the record of the
            // last request is in place when the task begins.
            prefsManager.setLastServiceAction(action);
            prefsManager.setLastServiceResult(9);
            // The listener must be set before startImport so that progress callbacks reach this
            // service from the first step.
            task.setListener(this);
            Ref.ObjectRef<ImportController> taskRef = new Ref.ObjectRef<>();
            taskRef.element = task;

            task.startImport(intent, action);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver this request.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    public void broadcastProgress() {
        final Intent broadcast = new Intent("com.renreria.bamboopapertab.BradaLixService.PROGRESS_UPDATE_BROADCAST");
        prefsManager.setServiceProgress(progress);
        broadcast.putExtra("progress", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Drops foreground state and the progress notification. The service keeps running until
     * stopSelfNow is called.
     */
    public void removeForeground() {
        // true also removes a foreground notification; the posted progress notification id 1 is
        // cancelled as well.
        super.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    public void stopSelfNow() {
        super.stopSelf();
    }

    /**
     * Stores one step's fraction, recomputes the weighted sum and then refreshes the notification
     * and broadcast. Example: steps 0 to 3 at 1.0 and step 4 at 0.5 give 5+10+10+10+30 = 65. The
     * int cast truncates, so a sum of 64.9 shows as 64. step must be 0 to 5, or the array write
     * throws.
     */
    public void updateImportProgress(String book, float stepProgress, int step) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        this.stepProgress[step] = stepProgress;
        float totalProgress = 0;
        for (int i = 0; i < this.stepProgress.length; ++i) {
            totalProgress += this.stepProgress[i] * stepWeights[i];
        }
        progress = (int) totalProgress;

        if(notificationBuilder == null) {
            final Intent notificationIntent = new Intent();
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.setComponent(new ComponentName(getApplicationContext(), LauncherActivity.class));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // From Android 12, a PendingIntent needs an explicit mutability flag. There,
            // FLAG_IMMUTABLE replaces FLAG_UPDATE_CURRENT rather than being added to it.
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    notificationIntent, pendingIntentFlags);

            // The cancel button broadcasts to CancelNotificationReceiver, which passes it on as a
            // local cancel broadcast.
            Intent cancelIntentNew = new Intent(getApplicationContext(), CancelNotificationReceiver.class);
            cancelIntentNew.putExtra("notificationId", 1);

            Context context = getApplicationContext();
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent cancelTaskIntent = PendingIntent.getBroadcast(context, 0, cancelIntentNew, pendingIntentFlags);
            // On Android O and later, the channel must exist before a notification is posted on
            // it. The builder uses the same channel id.
            NotificationHelper.createChannel(getBaseContext());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "Bamboo_paper");
            notificationBuilder = builder;
            builder.setOngoing(true);
            // progress maximum, current value and indeterminate flag
            builder.setProgress(100, this.progress, false);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            builder.setContentText(getResources().getString(R.string.notification_importing_text, book));
            builder.setContentInfo(getResources().getString(R.string.notification_importing_info, this.progress));
            builder.setContentIntent(pi);
            builder.setSmallIcon(R.drawable.icon_new_book_importing_small);
            String cancelTitle = getApplicationContext().getString(R.string.alert_dialog_cancel);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, cancelTitle, cancelTaskIntent);
            Notification notification = notificationBuilder.build();
            // Id 1 is the same id that removeForeground and isServiceRunning cancel.
            notificationManager.notify(1, notification);
        } else {
            // Later updates change only progress, text and info on the kept builder and repost
            // under id 1, which replaces the shown notification.
            notificationBuilder.setProgress(100, this.progress, false);
            notificationBuilder.setContentText(getResources().getString(R.string.notification_importing_text, book));
            notificationBuilder.setContentInfo(getResources().getString(R.string.notification_importing_info, this.progress));
            notificationManager.notify(1, notificationBuilder.build());
        }

        // The broadcast is sent after the notification, so settings, listeners and the
        // notification all hold the same value.
        broadcastProgress();
    }
}
