/*
 * A flag shared across the process, false at first, that threads can read and update atomically.
 */
package time.tzdb;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TzdbLoadState {
    public static final AtomicBoolean loaded = new AtomicBoolean();
}
