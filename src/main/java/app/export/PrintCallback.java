/*
 * Serves two separate roles, picked by which interface is invoked, and casts its two Object fields
 * differently in each. As a CompletableOnSubscribe it prints the image at a URI for PrintActivity:
 * the emitter completes when the print helper reports it has finished, or gets an error if
 * starting the print throws. As a ResultCallback it marks a page and its notebook with sync status
 * 1, queues an asynchronous save of the notebook through the PageImageManager's persistence with a
 * PageSaveCallback, and then resets the notebook's page states.
 */
package app.export;

import android.net.Uri;

import com.renreria.bamboopapertab.intent.export.PrintActivity;

import app.ink.Notebook;
import app.ink.Page;
import app.storage.PageImageManager;
import app.storage.PageSaveCallback;
import app.storage.ResultCallback;
import app.storage.UriGroupWaiter;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import androidx.print.PrintHelper;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class PrintCallback implements ResultCallback, CompletableOnSubscribe {
    /**
     * A PrintActivity when printing, a PageImageManager when acting as a result callback; the
     * wrong type fails the cast.
     */
    public final Object activity;
    public final Object uri;

    public PrintCallback(Object activity, Object uri) {
        this.activity = activity;
        this.uri = uri;
    }

    public final void subscribe(CompletableEmitter emitter) {
        PrintActivity activity = (PrintActivity) this.activity;
        Uri uri = (Uri) this.uri;
        int i = PrintActivity.RESULT_NONE;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(uri, "$uri");
        PrintHelper printer = new PrintHelper(activity);
        // Scales the image so it fits the page.
        printer.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        String jobName;
        jobName = uri.getLastPathSegment();
        if (jobName == null) {
            Date date = new Date();
            // The quoted text is literal, so the name is the word page followed by a 14-digit
            // timestamp in the root locale.
            String pattern = "'page 'yyyyMMddHHmmss";
            jobName =
                    (new SimpleDateFormat(pattern, Locale.ROOT)).format(date);
        }

        try {
            // The helper's finish callback completes the emitter; printBitmap returning does not.
            printer.printBitmap(jobName, uri, emitter::onComplete);
        } catch (Exception ex) {
            // Exceptions thrown while starting the job, such as a file that cannot be found, go to
            // the emitter instead of the caller.
            emitter.onError(ex);
        }
    }

    @Override
    public final void onResult(Object page, boolean isBlank) {
        PageImageManager manager = (PageImageManager) this.activity;
        UriGroupWaiter uriGroup = (UriGroupWaiter) this.uri;
        Page page2 = (Page) page;
        manager.getClass();

        Notebook notebook = page2.notebook;
        // Both statuses are set before the save is queued, so the notebook handed to persistence
        // already carries them.
        notebook.syncStatus = 1;
        page2.syncStatus = 1;
        manager.dataPersistence.savePendingSyncAsync(notebook, new PageSaveCallback(manager, uriGroup, isBlank));
        // Runs right after the asynchronous save is queued, not after it finishes.
        page2.notebook.resetPageStates();
    }
}
