/*
 * Receives a task's result value together with whether it succeeded.
 */
package app.storage;

public interface ResultCallback<T> {
    void onResult(T result, boolean success);
}
