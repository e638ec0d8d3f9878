/*
 * Generates page content for a stored book as a started service, running the work on a background
 * executor. onStartCommand builds a result intent, wraps an ImportTask in an ImportFuture and
 * queues it on a single-thread executor, so requests run one after another. Each request replaces
 * cancelReceiver, whose onReceive cancels that request's future with interruption. runImport
 * validates the book id and parameters, renders the loaded book through BookPageImporter, saves
 * it, and writes a result code into the result intent. Progress goes from 1, through page
 * callbacks up to 91, and then to 100; each step posts notification id 1 and a local progress
 * broadcast.
 */
package com.renreria.bamboopapertab.cloud;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.graphics.PointF;
import android.os.IBinder;

import app.ink.Notebook;
import app.ink.NotebookFactory;
import app.torvelia.StyleManager;
import app.bradalix.io.BookPageImporter;
import app.device.CancellationUtils;
import app.device.NotificationHelper;
import app.device.ResourceUtils;
import app.state.ImportFuture;
import app.state.ImportTask;
import app.storage.DataPersistence;
import app.storage.PathResolver;
import com.renreria.bamboopapertab.LibraryActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.ContentGenerationParams;
import settings.SyncSettings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class BookContentGenerationService extends Service {

    public static final int DEFAULT_RESULT = 0;

    public DataPersistence persistenceManager;
    public PathResolver pathResolver;

    /**
     * Percentage from 0 to 100, set by runImport and by updateProgress.
     */
    public int progress;

    /**
     * Single thread, so queued requests run strictly in order. Shutting it down in onDestroy
     * refuses new work but lets already queued requests finish.
     */
    public ExecutorService executor;

    public SyncSettings prefsManager;

    /**
     * Holds the future of the most recent request only; earlier requests may still be queued on
     * the executor.
     */
    public ImportFuture importTask;

    /**
     * Set by runImport after the book is loaded, and shown in the notification text.
     */
    public String bookTitle;

    /**
     * Replaced for each request, wrapping that request's future.
     */
    public CancelTaskReceiver<String> cancelReceiver = null;

    public ImportListener importListener = new ImportListener();

    public BookContentGenerationService() {
        new SimpleDateFormat("yyyyMMddHHss", Locale.US);
    }

    /**
     * Writes its outcome into resultIntent rather than returning it. It reads
     * service.cancelReceiver, so that field must already be assigned for this request.
     */
    public static void runImport(BookContentGenerationService service, Intent intent, Intent resultIntent) throws SQLiteException, InterruptedException {
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(service);

        // This action differs from the one CancelNotificationReceiver sends, so only a broadcast
        // in this service's namespace reaches the receiver.
        bm.registerReceiver(service.cancelReceiver, new IntentFilter("com.renreria.bamboopapertab.BookContentGenerationService.CANCEL_CURRENT_TASK"));

        service.progress = 0;

        long bookId = intent.getLongExtra("book_id", -1);
        ContentGenerationParams cgp = intent.getParcelableExtra("content_generation_params");
        // A missing book id (the -1 default) or missing ContentGenerationParams ends the run with
        // result code 7, leaving progress at 0.
        if (cgp == null || bookId == -1) {
            resultIntent.putExtra("result_code", 7);
            return;
        }

        CancellationUtils.checkInterrupted();
        BookPageImporter task = new BookPageImporter(service.getApplicationContext(), service.importListener);
        task.configure(cgp);
        // Places the importer's image layer at the legacy center fractions read from resources.
        float centerX = ResourceUtils.readFloatResource(service.getResources(), R.fraction.book_exchange_image_layer_legacy_centerX);
        float centerY = ResourceUtils.readFloatResource(service.getResources(), R.fraction.book_exchange_image_layer_legacy_centerY);
        PointF imageLayerCenter = task.tmpPoint;
        imageLayerCenter.x = centerX;
        imageLayerCenter.y = centerY;
        CancellationUtils.checkInterrupted();

        // Progress 1 marks setup as done; the page callbacks then map pages onto the range 1 to
        // 91.
        service.updateProgress(1);

        Notebook book;

        // load book
        book = service.persistenceManager.getBookWithPages(bookId);
        service.bookTitle = book.title;

        // A stored scale of zero or less is replaced by the device default before rendering, and
        // the new value is saved with the book.
        if(book.scale <= 0) {
            book.scale = NotebookFactory.getScaleForDevice(service.getApplicationContext());
        }

        intent.getAction();
        task.renderBook(book);
        task.dispose();
        CancellationUtils.checkInterrupted();

        // A false return from saveBookSync becomes an SQLiteException, so no success code is set.
        if(service.persistenceManager.saveBookSync(book) == false){
            throw new SQLiteException("Could not save imported book");
        }

        // On success, progress reaches 100 and result code 5 is added together with the book id.
        service.updateProgress(100);

        resultIntent.putExtra("book_id", bookId);
        resultIntent.putExtra("result_code", 5);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        persistenceManager = (DataPersistence) this.getApplicationContext().getSystemService("dataPersistenceManager");
        pathResolver = (PathResolver) this.getApplicationContext().getSystemService("pathResolver");
        StyleManager.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        prefsManager = (SyncSettings) this.getApplicationContext().getSystemService("IPrefsManager");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Cancels its future with mayInterruptIfRunning true, which interrupts the thread running it.
     * A null task is ignored, and cancelling a finished FutureTask has no effect.
     */
    public static final class CancelTaskReceiver<T> extends BroadcastReceiver {
        public FutureTask<T> task;

        public CancelTaskReceiver(FutureTask<T> task) {
            this.task = task;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (this.task != null) {
                task.cancel(true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Other actions are ignored.
        if ("com.renreria.bamboopapertab.BookContentGenerationService.GENERATE_CONTENT".equals(action)) {
            this.progress = 0;

            final Intent resultIntent = new Intent("com.renreria.bamboopapertab.BookContentGenerationService.CONTENT_GENERATED_BROADCAST");
            // request_code and request_extras are copied from the request into the result
            // broadcast. A missing bundle is stored as null.
            if (intent.hasExtra("request_code")) {
                resultIntent.putExtra("request_code", intent.getIntExtra("request_code", 0));
            }
            resultIntent.putExtra("request_extras",
                    intent.getBundleExtra("request_extras"));

            // The task and the future share one resultIntent, so a result written by either one is
            // visible to both.
            importTask = new ImportFuture(this, new ImportTask(this, intent, resultIntent), resultIntent);
            // Created before the future is queued, so any code the future runs sees it assigned.
            cancelReceiver = new CancelTaskReceiver<>(importTask);

            executor.execute(importTask);
        }
        // START_NOT_STICKY: after the process is killed, this request is not redelivered.
        return Service.START_NOT_STICKY;
    }

    /**
     * Rebuilds the whole notification on every call, with a content intent that opens
     * LibraryActivity. It posts the notification as id 1 and then broadcasts the value locally.
     */
    public void updateProgress(int progress) {
        this.progress = progress;

        final Intent broadcast = new Intent("com.renreria.bamboopapertab.BookContentGenerationService.PROGRESS_UPDATE_BROADCAST");

        int p = this.progress;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        {
            Intent intentNew = new Intent();
            intentNew.setAction(Intent.ACTION_MAIN);
            intentNew.setComponent(new ComponentName(getApplicationContext(), LibraryActivity.class));
            intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentNew.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // As in the import service, Android 12 and later use FLAG_IMMUTABLE in place of
            // FLAG_UPDATE_CURRENT.
            int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    intentNew, pendingIntentFlags);

            NotificationHelper.createChannel(getBaseContext());
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "Bamboo_paper");
            notificationBuilder.setOngoing(true);
            // progress maximum, current value and indeterminate flag
            notificationBuilder.setProgress(100, p, false);
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
            notificationBuilder.setContentText(getResources().getString(R.string.notification_content_generation_text, bookTitle));
            notificationBuilder.setContentInfo(getResources().getString(R.string.notification_importing_info, p));
            notificationBuilder.setContentIntent(pi);
            notificationBuilder.setSmallIcon(R.drawable.icon_new_book_importing_small);
            Notification notification = notificationBuilder.build();
            // Uses the same id 1 as the import service's notification, so whichever posts last is
            // the one shown.
            notificationManager.notify(1, notification);
        }
        broadcast.putExtra("progress", this.progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    public class ImportListener implements BookPageImporter.ImportCallback {

        public BookContentGenerationService getService() {
            return BookContentGenerationService.this;
        }

        @Override
        public void updatePageStart(int index, int total) {

        }

        @Override
        public void updatePageFinished(int index, int total, String message) {

            // Maps index over total onto 1 to 91. For example, page 5 of 10 gives 0.5 * 90 = 45,
            // so 46. total must be positive.
            float progress = (float)(index) / total;
            int intProgress = 1 + (int)(progress * 90);
            updateProgress(intProgress);
        }
    }
}
