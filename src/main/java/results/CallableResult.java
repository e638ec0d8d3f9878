package results;

import app.tasks.Task;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * A Single that runs the task on subscription and emits the result the task hands to its
 * callback; an exception thrown by the task becomes the error.
 */
public final class CallableResult<T> extends Single<T> {
    private final Task<T> task;

    public CallableResult(Task<T> task) {
        this.task = task;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void subscribeActual(final SingleObserver<? super T> observer) {
        final Disposable disposable = Disposables.empty();
        observer.onSubscribe(disposable);
        try {
            task.execute(result -> {
                if (!disposable.isDisposed()) {
                    observer.onSuccess((T) result);
                }
            });
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            if (!disposable.isDisposed()) {
                observer.onError(t);
            } else {
                RxJavaPlugins.onError(t);
            }
        }
    }
}
