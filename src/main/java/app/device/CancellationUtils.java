/*
 * Throws InterruptedException if the current thread is interrupted; isInterrupted leaves the flag
 * set.
 */
package app.device;

public final class CancellationUtils {
    public static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }
}
