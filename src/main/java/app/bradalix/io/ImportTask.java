/*
 * A future that runs an import and, when it finishes, fails or is cancelled, posts cleanup to the
 * handler's executor. The cleanup deletes the temporary file in the background and removes a book
 * left by any result other than 5. It saves the result code, shows a success or failure
 * notification unless the code is 8, broadcasts the ExportTask's result intent and stops the
 * service. Both the kept book and the message depend on the "result_code" extra of that intent.
 */
package app.bradalix.io;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.renreria.bamboopapertab.LauncherActivity;
import com.renreria.bamboopapertab.R;
import com.renreria.bamboopapertab.bradalix.BradaLixService;

import app.device.FileDeleteTask;
import app.ink.Notebook;
import app.storage.ImageStore;
import app.broadcast.LocalBroadcasts;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.concurrent.FutureTask;

public final class ImportTask extends FutureTask<String> {
    public final ExportTask task;
    public final BaseImportHandler handler;

    public ImportTask(BaseImportHandler importHandler, ImportRunnable runnable, ExportTask exportTask) {
        // "completed" is the value get() returns when the runnable ends normally.
        super(runnable, "completed");
        this.handler = importHandler;
        this.task = exportTask;
    }

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // A successful cancel makes FutureTask call done() at once, even while the interrupted
        // runnable may still be running.
        return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public final void done() {
        if (isCancelled()) {
            // Code 8 is the value the cleanup reads to skip the notification.
            this.task.setResultCode(8);
        }
        // Posted to the handler's single-thread executor rather than run inside done(), so the
        // cleanup never overlaps another task on that executor.
        this.handler.executor.execute(new Runnable() {
            @Override
            public final void run() {
                BaseImportHandler importHandler = ImportTask.this.handler;
                ExportTask exportTask = ImportTask.this.task;
                File importFile = exportTask.exportFolder;
                if (importFile != null) {
                    // The temporary file is deleted on the shared AsyncTask pool, so the cleanup
                    // does not wait for it.
                    AsyncTask.execute(new FileDeleteTask(importFile));
                }
                ImageStore imageStore = (ImageStore) importHandler.context.getSystemService("filePersistenceManager");
                int resultCode = exportTask.result.getIntExtra("result_code", -1);
                // Any code other than 5, including -1 when none was set, removes the book and
                // prepares its image file, but only when a book exists and its id is not -1.
                if (resultCode != 5) {
                    Notebook book = exportTask.book;
                    if (book != null && book.id != -1L) {
                        importHandler.bookSession.removeBook(book);
                        imageStore.prepareFile(book.imageUri);
                    }
                }
                importHandler.bookRepository.setLastServiceResult(resultCode);
                int notifyCode = exportTask.result.getIntExtra("result_code", -1);
                // A cancelled import shows no notification
                if (notifyCode != 8) {
                    int iconRes;
                    String message;
                    if (notifyCode != 5) {
                        iconRes = R.drawable.icon_new_book_import_fail_small;
                        message = importHandler.context.getResources().getString(R.string.notification_import_failed_text, importHandler.bookName);
                    } else {
                        iconRes = R.drawable.icon_new_book_imported_small;
                        message = importHandler.context.getResources().getString(R.string.notification_import_successful_text, importHandler.bookName);
                    }
                    Intent launchIntent = new Intent();
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.setComponent(new ComponentName(importHandler.context, LauncherActivity.class));
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Context context = importHandler.context;
                    PendingIntent pendingIntent;
                    // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
                    // used there and FLAG_UPDATE_CURRENT below it.
                    if (Build.VERSION.SDK_INT >= 31) {
                        pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(importHandler.context);
                    builder.setAutoCancel(true);
                    builder.setContentTitle(importHandler.context.getResources().getString(R.string.app_name));
                    builder.setContentText(message);
                    builder.setSmallIcon(iconRes);
                    builder.setContentIntent(pendingIntent);
                    builder.setTicker(message);
                    ((NotificationManager) importHandler.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, builder.build());
                }
                // Sent for every outcome, including cancellation, so local receivers always learn
                // the result.
                LocalBroadcasts.getInstance(importHandler.context).sendBroadcast(exportTask.result);
                ProgressListener listener = importHandler.listener;
                // The listener must be a BradaLixService. The finished task is reported before
                // the next one is started.
                if (listener != null) {
                    ((BradaLixService) listener).removeForeground();
                    ((BradaLixService) importHandler.listener).stopSelfNow();
                }
            }
        });
    }

    @Override
    public final void setException(Throwable t) {
        super.setException(t);
    }
}
