/*
 * Passes an upstream item downstream only when the predicate returns true. Each subscriber gets
 * its own FilterObserver: onNext tests items as they are pushed, and poll skips rejected items
 * when the queue is drained.
 */
package app.reactive2;

import helpers.TooltipUtils;

import reactive.Observer;
import reactive.Source;

import functions.Predicate;

import observers.ForwardingObserver;

public final class FilterOperator<T> extends SourceOperator<T, T> {
    public final Predicate<? super T> predicate;

    public FilterOperator(Source<T> source, Predicate<? super T> predicate) {
        super(source);
        this.predicate = predicate;
    }

    @Override
    public final void subscribeObserver(Observer<? super T> observer) {
        source.subscribe(new FilterObserver<>(observer, predicate));
    }

    public static final class FilterObserver<T> extends ForwardingObserver<T, T> {
        public final Predicate<? super T> predicate;

        public FilterObserver(Observer<? super T> actual, Predicate<? super T> predicate) {
            super(actual);
            this.predicate = predicate;
        }

        @Override
        public final void onNext(T t) {
            boolean accepted;
            try {
                accepted = predicate.test(t);
            } catch (Throwable th) {
                // After throwIfFatal, the upstream is disposed and the stream ends with the
                // predicate's error instead of the item.
                TooltipUtils.throwIfFatal(th);
                upstream.dispose();
                onError(th);
                // Returns so the item whose test failed is never forwarded.
                return;
            }
            if (accepted)
                downstream.onNext(t);
        }

        @Override
        public final T poll() throws Exception {
            Object v;
            do {
                // Loops past rejected items and returns null once the queue is empty; an exception
                // from the predicate here goes to the caller of poll.
                v = queue.poll();
            } while (v != null && !predicate.test((T) v));

            return (T) v;
        }

        @Override
        public final int requestFusion() {
            // Returns 0 on every call.
            return 0;
        }
    }
}
