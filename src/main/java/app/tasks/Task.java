package app.tasks;

import app.loading.BitmapLoader;

/**
 * A unit of work that hands its result, of type T, to the callback.
 */
public interface Task<T> {
    void execute(BitmapLoader.BitmapCallback callback);
}
