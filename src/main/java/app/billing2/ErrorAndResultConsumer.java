package app.billing2;

import android.widget.Toast;

import com.renreria.bamboopapertab.R;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.billing5.RenreriaSkuDetailsResult;

import retrofit2.Response;

/**
 * A {@link Consumer} which receives a result or an error and passes it on to its
 * {@link PurchaseManager}.
 * <p>
 * The kinds are:
 * <ul>
 *     <li>{@link ErrorAndResultConsumer#SKU_DETAILS_ERROR} - an error while retrieving the
 *     product details; an empty result is emitted.</li>
 *     <li>{@link ErrorAndResultConsumer#AUTH_STATE_RESULT} - the response tells the user's
 *     auth state.</li>
 *     <li>any other kind - a network error; {@link PurchaseManager#subscribeToAuth()} is called
 *     and a message is shown.</li>
 * </ul>
 *
 * <b>Important</b>:
 * The captured {@link Disposable} is disposed of once the value is handled.
 */
public final class ErrorAndResultConsumer implements Consumer {

    /**
     * Kinds other than 0 and 1 go to the default branch, which treats o as a network error.
     */
    private static final int SKU_DETAILS_ERROR = 0;
    private static final int AUTH_STATE_RESULT = 1;

    public final int kind;
    public final PurchaseManager manager;
    public final Ref.ObjectRef disposable;

    public ErrorAndResultConsumer(PurchaseManager m, Ref.ObjectRef d, int k) {
        kind = k;
        manager = m;
        disposable = d;
    }

    /**
     * o is a Throwable for kind 0 and the default kind, and a Response for kind 1; a mismatch
     * throws ClassCastException.
     */
    @Override
    public final void accept(Object o) {
        switch (kind) {
            case SKU_DETAILS_ERROR:
                Throwable skuDetailsError = (Throwable) o;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(disposable, "$disposable");
                /**
                 * Emit a result to subscribers.
                 */
                manager.purchaseSubject.onNext(new RenreriaSkuDetailsResult());
                /**
                 * Dispose of the subscription.
                 */
                Disposable mDisposable = (Disposable) disposable.element;
                // element is null if the error arrives before the holder has been filled; then
                // nothing is disposed here.
                if (mDisposable != null)
                    mDisposable.dispose();
                break;
            default:
                Throwable productsError = (Throwable) o;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(disposable, "$disposable");
                // Auth is subscribed to again before the message is shown. Nothing is passed to
                // purchaseSubject on this branch.
                manager.subscribeToAuth();
                String errorString = manager.context.getString(R.string.renreria_network_error);
                Intrinsics.checkNotNullExpressionValue(errorString, "context.getString(R.string.renreria_network_error)");
                Toast.makeText(manager.context, errorString, Toast.LENGTH_LONG).show();
                Disposable products_disposable = (Disposable) disposable.element;
                if (products_disposable != null)
                    products_disposable.dispose();
                break;
            case AUTH_STATE_RESULT:
                Response result = (Response) o;
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(disposable, "$disposable");
                // Any 2xx status gives TRUE, whatever the body holds; every other status gives
                // FALSE.
                if (result.isSuccessful()) {
                    manager.authSubject.onNext(Boolean.TRUE);
                } else {
                    manager.authSubject.onNext(Boolean.FALSE);
                }
                Disposable auth_disposable = (Disposable) disposable.element;
                if (auth_disposable != null)
                    auth_disposable.dispose();
                break;
        }
    }
}
