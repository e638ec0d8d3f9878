package app.loading;

/**
 * Results of loading tasks.
 */
public final class BitmapLoader {

    private BitmapLoader() {}

    /** Receives the result of a task. */
    public interface BitmapCallback {
        void onResult(Object result);
    }
}
