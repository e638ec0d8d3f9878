/*
 * Maps upstream items to MaybeSources and subscribes to them strictly one at a time, so downstream
 * gets success values in upstream order and empty sources add nothing. A source that is a Callable
 * skips the queueing path: its single value is mapped at subscription and the resulting source is
 * subscribed to directly, or downstream completes if the call returns null. Otherwise
 * FlatMapMaybeObserver queues the items. Its drain loop, guarded by the AtomicInteger the observer
 * extends, is the only place that emits, maps or terminates; the upstream and inner callbacks only
 * update state, item or errors and then call drain.
 */
package app.reactive;

import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.AtomicThrowable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ra.i_2;

import app.reactive2.p_2;

/**
 * Maps each upstream item to a {@link MaybeSource} and subscribes to these one after another,
 * emitting their success values downstream in order.
 * <p>
 * The error mode 1 reports an error at once, 2 once the active inner source has ended and
 * 3 once all sources have ended.
 *
 * @param <T> the upstream item type
 * @param <R> the type of the values emitted downstream
 */
public final class MaybeFlatMap<T, R> extends Observable<R> {

    public final Observable<T> source;
    public final Function<? super T, ? extends MaybeSource<? extends R>> mapper;
    /**
     * Compared against 1 and 2 in drain and against 3 in the inner onError.
     */
    public final int errorMode;
    public final int prefetch;

    public MaybeFlatMap(
            p_2 source,
            b3.b_2 mapper,
            int errorMode
    ) {
        super();
        this.source = source;
        this.mapper = mapper;
        this.errorMode = errorMode;
        // Always 2, whatever the caller passes; it is only handed to the queue constructor.
        this.prefetch = 2;
    }

    @Override
    public final void subscribeActual(Observer<? super R> observer) {
        Observable<T> source = this.source;
        Function mapper = this.mapper;
        // A callable source is mapped right away instead of being subscribed to.
        if (source instanceof Callable) {
            MaybeSource maybeSource = null;
            try {
                Object item = ((Callable) source).call();
                // A null from call counts as no item, so downstream completes without the mapper
                // being called.
                if (item != null) {
                    Object mapped = mapper.apply(item);
                    ObjectHelper.requireNonNull(mapped, "The mapper returned a null MaybeSource");
                    maybeSource = (MaybeSource) mapped;
                }
            } catch (Throwable e) {
                // Fatal errors are rethrown; other errors reach downstream only after an
                // EmptyDisposable, since an Observer expects onSubscribe before any terminal
                // event.
                Exceptions.throwIfFatal(e);
                observer.onSubscribe(EmptyDisposable.INSTANCE);
                observer.onError(e);
                return;
            }
            if (maybeSource == null) {
                observer.onSubscribe(EmptyDisposable.INSTANCE);
                observer.onComplete();
            } else {
                maybeSource.subscribe(new i_2<>(observer));
            }
            return;
        }
        // Non-callable sources go through FlatMapMaybeObserver, which is both upstream's observer
        // and downstream's Disposable.
        this.source.subscribe(new FlatMapMaybeObserver<T, R>(
                observer,
                this.mapper,
                prefetch,
                errorMode
        ));
    }

    /**
     * Queues the upstream items and subscribes to the source mapped from an item only after
     * the previous inner source has finished.
     *
     * @param <T> the upstream item type
     * @param <R> the type of the values emitted downstream
     */
    public static final class FlatMapMaybeObserver<T, R> extends AtomicInteger implements Observer<T>, Disposable {

        public final Observer<? super R> downstream;
        public final Function<? super T, ? extends MaybeSource<? extends R>> mapper;
        public final InnerMaybeObserver<R> inner;
        public final AtomicThrowable errors;
        public final va.c_2<T> queue;
        public final int errorMode;
        /**
         * Holds the one ready value between InnerMaybeObserver.onSuccess and drain; it is cleared
         * wherever the queue is cleared.
         */
        public R item;
        public volatile boolean cancelled;
        /**
         * Set by upstream onComplete or onError; drain completes only once it is set, the queue is
         * empty and no inner source is active.
         */
        public volatile boolean done;
        /**
         * 0: no active inner source, 1: an inner source is active, 2: its value is ready.
         */
        public volatile int state;
        public Disposable upstream;

        public FlatMapMaybeObserver(
                Observer<? super R> downstream,
                Function<? super T, ? extends MaybeSource<? extends R>> mapper,
                int prefetch, int errorMode
        ) {
            super();
            this.downstream = downstream;
            this.mapper = mapper;
            this.errorMode = errorMode;
            this.errors = new AtomicThrowable();
            this.inner = new InnerMaybeObserver<R>(this);
            this.queue = new va.c_2<>(prefetch);
        }

        @Override
        public void onSubscribe(Disposable d) {
            if (la.b_2.g(upstream, d)) {
                upstream = d;
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onNext(T item) {
            // Items are only queued here, so mapping always happens inside drain and only while no
            // inner source is active.
            queue.offer(item);
            drain();
        }

        @Override
        public void dispose() {
            cancelled = true;
            upstream.dispose();
            InnerMaybeObserver<R> inner = this.inner;
            la.b_2.a(inner);
            // The queue and item are cleared here only if no drain is running; otherwise the
            // running loop sees cancelled and clears them, and this increment makes it pass once
            // more.
            if (getAndIncrement() == 0) {
                queue.clear();
                item = null;
            }
        }

        @Override
        public boolean isDisposed() {
            return cancelled;
        }

        @Override
        public void onComplete() {
            done = true;
            drain();
        }

        @Override
        public void onError(Throwable e) {
            // addThrowable fails once errors has been terminated; the error then goes to the
            // global RxJavaPlugins handler instead of downstream.
            if (errors.addThrowable(e)) {
                if (errorMode == 1) {
                    InnerMaybeObserver<R> inner = this.inner;
                    la.b_2.a(inner);
                }
                done = true;
                drain();
            } else {
                RxJavaPlugins.onError(e);
            }
        }

        /**
         * Emits ready values, terminates and subscribes to the next mapped source. Only the
         * caller that raises the counter from 0 runs the loop; the others only count the
         * calls it has to repeat.
         */
        public void drain() {
            if (getAndIncrement() != 0)
                return;
            Observer<? super R> actual = this.downstream;
            int mode = this.errorMode;
            va.c_2<T> queue = this.queue;
            AtomicThrowable errors = this.errors;
            // missing starts at 1 for this call, and each pass subtracts what it handled. For
            // example, if two drain calls arrive mid-pass, the counter goes from 1 to 3,
            // addAndGet(-1) gives 2, the loop runs again, and addAndGet(-2) gives 0.
            int missing = 1;
            while (true) {
                if (cancelled) {
                    queue.clear();
                    item = null;
                } else {
                    int state = this.state;
                    // Mode 1 fails as soon as any error is recorded, and mode 2 only once the
                    // active inner source has ended (state 0); other modes leave errors for the
                    // done-and-empty check below.
                    if (errors.get() != null && (mode == 1 || (mode == 2 && state == 0))) {
                        queue.clear();
                        item = null;
                        actual.onError(errors.terminate());
                        return;
                    }
                    if (state == 0) {
                        boolean d = done;
                        T v = queue.poll();
                        boolean empty = v == null;
                        // Completion needs state 0, so a value still pending from an inner source
                        // is emitted first; errors held back by the mode surface here.
                        if (d && empty) {
                            Throwable ex = errors.terminate();
                            if (ex == null) {
                                actual.onComplete();
                            } else {
                                actual.onError(ex);
                            }
                            return;
                        }
                        if (!empty) {
                            MaybeSource<? extends R> ms;
                            try {
                                Object apply = mapper.apply(v);
                                ObjectHelper.requireNonNull(apply,
                                        "The mapper returned a null MaybeSource");
                                ms = (MaybeSource<? extends R>) apply;
                            } catch (Throwable ex) {
                                Exceptions.throwIfFatal(ex);
                                // A mapper failure ends everything at once, in any mode: upstream
                                // is cancelled and the collected errors are reported.
                                upstream.dispose();
                                queue.clear();
                                errors.addThrowable(ex);
                                actual.onError(errors.terminate());
                                return;
                            }
                            // State is set before subscribing, because a synchronous inner source
                            // may call back during subscribe, and those callbacks' drain calls are
                            // only counted while this loop runs.
                            this.state = 1;
                            ms.subscribe(inner);
                        }
                    } else if (state == 2) {
                        // State 2 means onSuccess stored item; it is emitted, state goes back to
                        // 0, and the loop continues without decrementing, so the next queued item
                        // is mapped straight away.
                        R v = item;
                        item = null;
                        actual.onNext(v);
                        this.state = 0;
                        continue;
                    }
                }
                // With state 1, an inner source is still running; the loop exits if no extra drain
                // calls arrived, and the inner callback restarts it later.
                missing = addAndGet(-missing);
                if (missing == 0) {
                    return;
                }
            }
        }

        /**
         * Receives the outcome of the active inner source and passes it back to its parent,
         * {@link FlatMapMaybeObserver}.
         *
         * @param <R> the type of the inner source's value
         */
        public static final class InnerMaybeObserver<R> extends AtomicReference<Disposable> implements
                MaybeObserver<R> {

            public final FlatMapMaybeObserver<?, R> parent;

            public InnerMaybeObserver(FlatMapMaybeObserver<?, R> parent) {
                this.parent = parent;
            }

            @Override
            public void onSubscribe(Disposable d) {
                la.b_2.d(this, d);
            }

            @Override
            public void onComplete() {
                FlatMapMaybeObserver<?, R> parent = this.parent;
                // An empty inner source only frees the slot; no value is emitted for it.
                parent.state = 0;
                parent.drain();
            }

            @Override
            public void onError(Throwable e) {
                FlatMapMaybeObserver<?, R> parent = this.parent;
                if (parent.errors.addThrowable(e)) {
                    // Except in mode 3, an inner error also disposes upstream so no more items
                    // arrive; state returns to 0 so drain can report the error or go on.
                    if (parent.errorMode != 3) {
                        parent.upstream.dispose();
                    }
                    parent.state = 0;
                    parent.drain();
                } else {
                    RxJavaPlugins.onError(e);
                }
            }

            @Override
            public void onSuccess(R item) {
                FlatMapMaybeObserver<?, R> parent = this.parent;
                // item is written before the volatile state, so a drain that reads state 2 also
                // sees the value.
                parent.item = item;
                parent.state = 2;
                parent.drain();
            }
        }
    }
}
