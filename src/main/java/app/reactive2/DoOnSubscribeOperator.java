/*
 * For each subscriber, passes the subscriber, the onSubscribe consumer and an empty dispose action
 * to a DisposableHookObserver, and subscribes that wrapper to the source.
 */
package app.reactive2;

import reactive.BaseObservable;
import reactive.Observer;

import disposables.Disposable;

import functions.ResultConsumer;
import functions.RunnableTask;

import functionsupport.DefaultFunctions;

import observers.DisposableHookObserver;

public final class DoOnSubscribeOperator<T> extends SourceOperator<T, T> {
    public final ResultConsumer<? super Disposable> onSubscribe;
    public final RunnableTask onDispose;

    public DoOnSubscribeOperator(BaseObservable source, ResultConsumer onSubscribe) {
        super(source);
        // The dispose hook is the default empty action; only onSubscribe comes from the caller.
        this.onDispose = DefaultFunctions.EMPTY_ACTION;
        this.onSubscribe = onSubscribe;
    }

    @Override
    public final void subscribeObserver(Observer<? super T> observer) {
        DisposableHookObserver<T> wrapped = new DisposableHookObserver<>(observer, onSubscribe, onDispose);
        // Every subscription gets its own wrapper around the source.
        source.subscribe(wrapped);
    }
}
