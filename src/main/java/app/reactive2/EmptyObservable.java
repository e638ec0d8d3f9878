/*
 * A shared observable that emits no items: each subscriber receives a no-op Disposable followed at
 * once by onComplete, and call returns null.
 */
package app.reactive2;

import reactive.BaseObservable;
import reactive.Observer;

import disposal.NoOpDisposable;

import callables.ValueCallable;

public final class EmptyObservable extends BaseObservable<Object> implements ValueCallable<Object> {
    /**
     * Holds no state, so one instance can serve every subscriber.
     */
    public static final EmptyObservable EMPTY = new EmptyObservable();

    @Override
    public final void subscribeObserver(Observer<? super Object> observer) {
        observer.onSubscribe(NoOpDisposable.INSTANCE);
        observer.onComplete();
    }

    @Override
    public final Object call() {
        return null;
    }
}
