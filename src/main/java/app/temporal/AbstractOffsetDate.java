/*
 * Implements subtraction as addition of the negated amount.
 */
package app.temporal;

import app.temporal.ChronoUnit;
import app.temporal.Temporal;

public abstract class AbstractOffsetDate extends AbstractTemporalAccessor implements Temporal {

	@Override
    public Temporal minus(long amountToSubtract, ChronoUnit unit) {
        // Negating Long.MIN_VALUE overflows back to itself, so that single case is split into
        // adding Long.MAX_VALUE and then 1.
        return (amountToSubtract == Long.MIN_VALUE ? plus(Long.MAX_VALUE, unit).plus(1L, unit) : plus(-amountToSubtract, unit));
    }

}
