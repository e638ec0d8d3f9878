/*
 * Adapts one target object to five callback interfaces: Play Billing SKU replies, permission
 * grants, path sinks, result callbacks and an Rx predicate. Each method casts target to the type
 * it needs, so a target that does not match the method later invoked fails with ClassCastException
 * at call time. Only onPermissionGranted and onResult read kind, branching on 4 and 3 respectively
 * and sending every other kind to a library controller or an introduction presenter. The other
 * three methods ignore kind, and fields never change after construction.
 */
package app.billing;

import app.permission.SyncCallbacks;
import app.ink.NimbusBook;
import app.ink.Notebook;
import app.listeners.BrowsePagesPresenter;
import app.listeners.IntroductionPresenter;
import app.render.surface.WillCanvas;
import app.storage.ResultCallback;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.renreria.bamboopapertab.controller.CreationModeController;
import com.renreria.bamboopapertab.controller.LibraryController;
import com.renreria.billing.model.RenreriaQueryTransactionResult;
import app.drawing.PathProcessor;
import io.reactivex.MaybeEmitter;
import io.reactivex.functions.Predicate;
import java.nio.FloatBuffer;
import java.util.List;
import retrofit2.Response;

/* One class serving several callbacks; kind selects the behaviour where more than one applies. */
public final class ActionWrapper implements ResultCallback, SyncCallbacks, PathProcessor.PathSink, Predicate<Object>, SkuDetailsResponseListener {
    /**
     * Typed as Object because its real type depends on the callback used: a MaybeEmitter,
     * CreationModeController, LibraryController, WillCanvas, BrowseActions or
     * IntroductionPresenter.
     */
    public final Object target;
    public final int kind;

    public ActionWrapper(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Emits the first SKU details only when the response code is 0 and the list has a first element. A null list
     * or any other code completes the emitter with no value.
     */
    @Override
    public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        MaybeEmitter emitter = (MaybeEmitter) this.target;

        // Reducing the list to its first element or null lets an empty list share the completion
        // branch. For example, code 0 with [a, b] emits a, and code 0 with [] completes.
        SkuDetails details = list == null || list.isEmpty() ? null : list.get(0);
        if(billingResult.getResponseCode() == 0 && details != null) {
            emitter.onSuccess(details);
        } else {
            emitter.onComplete();
        }
    }

    @Override
    public final void onPermissionGranted() {
        switch(this.kind) {
            // Kind 4 shows the progress overlay and disables the tools view before starting the
            // bitmap export task, so the UI is blocked while the export runs.
            case 4:
                CreationModeController creationController = (CreationModeController) this.target;
                creationController.bookEditView.getProgressOverlay().showProgress(true);
                creationController.toolsController.toolsView.setEnabled(false);
                creationController.new ExportBitmapTask().execute(new Void[] {null});
                break;
            // Any kind other than 4 asks the library controller to open a book file with a null
            // argument.
            default:
                final LibraryController controller = (LibraryController) this.target;
                controller.openBookFile(null);
                break;
        }
    }

    /**
     * Ignores kind and forwards each buffer to the canvas for smoothing with the flag false.
     */
    @Override
    public final void accept(FloatBuffer floatBuffer) {
        ((WillCanvas) this.target).smoothPoints(floatBuffer, false);
    }

    @Override
    public final void onResult(Object result, boolean succeeded) {
        switch(this.kind) {
            // On success kind 3 rebuilds a NimbusBook from the notebook's id, nimbus timestamp and
            // nimbus id, plus a fixed 1, and syncs it with true. Failure does nothing.
            case 3:
                BrowsePagesPresenter.BrowseActions actions = (BrowsePagesPresenter.BrowseActions) this.target;
                // The cast runs before succeeded is checked, so result must be a Notebook or null
                // even on failure.
                Notebook currentNote = (Notebook) result;
                if(succeeded) {
                    NimbusBook book = new NimbusBook(currentNote.id, currentNote.nimbusLastModified, 1, currentNote.nimbusId);
                    actions.getPresenter().dataPersistence.updateBookSync(book, true);
                }
                break;
            // On success every other kind finishes the introduction. On failure it clears the
            // pending book and resets notNowPressed to false.
            default:
                IntroductionPresenter presenter = (IntroductionPresenter) this.target;
                if(succeeded) {
                    presenter.completeIntroduction();
                } else {
                    presenter.book = null;
                    presenter.notNowPressed = false;
                }
        }
    }

    // Passes successful responses whose transaction is no longer in progress.
    @Override
    public final boolean test(Object obj) {
        Response response = (Response) obj;
        if (response.isSuccessful()) {
            RenreriaQueryTransactionResult renreriaQueryTransactionResult = (RenreriaQueryTransactionResult) response.body();
            // A null body maps to a null status, which is not IN_PROGRESS, so a successful
            // response with an empty body passes. An unsuccessful response returns false without
            // reading the body.
            if ((renreriaQueryTransactionResult == null ? null : renreriaQueryTransactionResult.getTransactionStatus()) != RenreriaQueryTransactionResult.TransactionStatus.IN_PROGRESS) {
                return true;
            }
        }
        return false;
    }
}
