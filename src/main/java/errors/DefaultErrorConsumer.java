package errors;

import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * Logs an error of an asynchronous job that has no other error path; the id tells the jobs apart.
 */
public final class DefaultErrorConsumer implements Consumer<Throwable> {
    private final int id;

    public DefaultErrorConsumer(int id) {
        this.id = id;
    }

    @Override
    public void accept(Throwable error) {
        Log.e("DefaultErrorConsumer", "Job " + id + " failed", error);
    }
}
