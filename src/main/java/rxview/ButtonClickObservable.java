/*
 * Turns clicks on one view into an RxJava stream. Subscribing installs a click listener that emits
 * kotlin Unit for each click until the subscription is disposed, and disposing removes the
 * listener. Only one subscriber receives clicks at a time, because each subscription replaces the
 * view's click listener.
 */
package rxview;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.functions.Functions;

public final class ButtonClickObservable extends Observable<Object> {
    public final View view;

    public ButtonClickObservable(Button view) {
        this.view = view;
    }

    @Override protected final void subscribeActual(Observer<? super Object> observer) {
        // Subscribing is only allowed on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.onSubscribe(Disposables.fromRunnable(Functions.EMPTY_RUNNABLE));
            observer.onError(new IllegalStateException(new StringBuilder("Expected to be called on the main thread but was ")
                    .append(Thread.currentThread().getName()).toString()));
            return;
        }
        Listener listener = new Listener(view, observer);
        observer.onSubscribe(listener);
        view.setOnClickListener(listener);
    }

    public static final class Listener extends MainThreadDisposable
            implements View.OnClickListener {
            public final Observer<? super Object> observer;
            public final View view;

        public Listener(View view, Observer<? super Object> observer) {
            this.view = view;
            this.observer = observer;
        }

        @Override public void onClick(View v) {
            // Clicks that arrive after disposal are dropped.
            if (!isDisposed()) {
                observer.onNext(kotlin.Unit.INSTANCE);
            }
        }

        /**
         * MainThreadDisposable runs this on the main thread, where the listener is detached from
         * the view.
         */
        @Override protected void onDispose() {
            view.setOnClickListener(null);
        }

    }
}
