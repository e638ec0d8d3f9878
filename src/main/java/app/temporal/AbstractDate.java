/*
 * Base for a date-like value that exposes only the ERA field, read from the DateValue it is cast
 * to. It reports ERAS precision, returns null for zone, offset, chronology and local date or time
 * queries, and rejects any other ChronoField. Fields that are not ChronoFields are delegated to
 * the field itself.
 */
package app.temporal;

import app.chrono.ChronoLocalDate;
import app.chrono.DateValue;

import app.temporal.ChronoField;
import app.temporal.ChronoUnit;
import app.temporal.Temporal;
import app.temporal.TemporalField;
import app.temporal.TemporalQueries;
import app.temporal.TemporalQuery;
import app.temporal.UnsupportedTemporalException;

public abstract class AbstractDate extends AbstractTemporalAccessor implements ChronoLocalDate {

	@Override
    public <R> R query(TemporalQuery<R> query) {
        if (query == TemporalQueries.PRECISION) {
            return (R) ChronoUnit.ERAS;
        }
        if (query == TemporalQueries.ZONE_ID ||
        		query == TemporalQueries.ZONE ||
        		query == TemporalQueries.CHRONOLOGY ||
        		query == TemporalQueries.OFFSET ||
        		query == TemporalQueries.LOCAL_DATE ||
        		query == TemporalQueries.LOCAL_TIME) {
            return null;
        }
        return query.queryFrom(this);
    }

    @Override
    public Temporal adjustInto(Temporal temporal) {
        // The cast assumes each concrete subclass is a DateValue. Adjusting a temporal copies this
        // value into that temporal's ERA field.
        return temporal.with(((DateValue) this).value, ChronoField.ERA);
    }

	@Override
	public boolean isSupported(TemporalField field) {
		if (field instanceof ChronoField) {
			// Among ChronoFields only ERA is supported. A null field falls through to false.
			return field == ChronoField.ERA;
		}
		return field != null && field.isSupportedBy(this);
	}
	
	@Override
    public int get(TemporalField field) {
        if (field == ChronoField.ERA) {
            return ((DateValue) this).value;
        }
        // Non-ERA fields are read as a long through getLong and checked against the field's range,
        // which throws if the value does not fit.
        return range(field).checkValidIntValue(getLong(field), field);
    }

    @Override
    public long getLong(TemporalField field) {
        if (field == ChronoField.ERA) {
            return ((DateValue) this).value;
        } else if (field instanceof ChronoField) {
            throw new UnsupportedTemporalException("Unsupported field: " + field);
        }
        return field.getFrom(this);
    }

}
