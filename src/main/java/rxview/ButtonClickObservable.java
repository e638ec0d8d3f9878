package rxview;

import android.os.Looper;
import android.support.v4.media.c_2;
import android.view.View;
import android.widget.Button;

import fa.m_2;
import fa.o;

import ga.a_2;

import ia.e_2;

public final class ButtonClickObservable extends m_2<Object> {
    public final View view;

    public ButtonClickObservable(Button view) {
        this.view = view;
    }

    @Override public final void g(o<? super Object> observer) {
        // Subscribing is only allowed on the main thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            observer.a(new e_2(ma.a_2.a));
            observer.onError(new IllegalStateException(c_2.e("Expected to be called on the main thread but was ")
                    .append(Thread.currentThread().getName()).toString()));
            return;
        }
        Listener listener = new Listener(view, observer);
        observer.a(listener);
        view.setOnClickListener(listener);
    }

    public static final class Listener extends a_2
            implements View.OnClickListener {
            public final o<? super Object> observer;
            public final View view;

        public Listener(View view, o<? super Object> observer) {
            this.view = view;
            this.observer = observer;
        }

        @Override public void onClick(View v) {
            if (!a()) {
                observer.b(q5.a_2.INSTANCE);
            }
        }

    }
}
