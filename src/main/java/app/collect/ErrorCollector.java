package app.collect;

import app.exceptions.CompositeException;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Atomic holder that accumulates Throwables into a composite until it is terminated.
 */
public final class ErrorCollector extends AtomicReference<Throwable> {

    /**
     * Atomically adds the Throwable to the composite, returns true if the
     * Throwable was added, false if the composite has been terminated.
     *
     * @param t the Throwable to add
     * @return true if successful, false if the composite has been terminated
     */
    public boolean addError(Throwable t) {
        // Checked before allocating, so a terminated collector builds no composite.
        Throwable ex = get();
        if (ex == ColorPickerController.TERMINATED) {
            return false;
        }
        Throwable next;
        if (ex == null) {
            next = t;
        } else {
            // Each add nests the current error and t in a new CompositeException.
            next = new CompositeException(ex, t);
        }
        // If another thread changed the value since the read, reread and rebuild next from it, so
        // no added error is lost.
        do {
            if (compareAndSet(ex, next)) {
                return true;
            }
            ex = get();
            if (ex == ColorPickerController.TERMINATED) {
                return false;
            }
            if (ex == null) {
                next = t;
            } else {
                next = new CompositeException(ex, t);
            }
        } while (true);
    }

    /**
     * Atomically terminates the composite and returns the contained Throwable, the termination
     * marker if the composite has been terminated already, or null if no Throwable has been added.
     *
     * @return the contained Throwable
     */
    public Throwable terminate() {
        // Already terminated: skip the write. Otherwise getAndSet returns what was held, and a
        // racing addError either lands before it or sees the marker.
        Throwable ex = get();
        if (ex != ColorPickerController.TERMINATED) {
            ex = getAndSet(ColorPickerController.TERMINATED);
        }
        return ex;
    }

}
