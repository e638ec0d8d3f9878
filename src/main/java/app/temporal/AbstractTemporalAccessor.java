package app.temporal;

import app.temporal.ChronoField;
import app.temporal.TemporalAccessor;
import app.temporal.TemporalField;
import app.temporal.TemporalQueries;
import app.temporal.TemporalQuery;
import app.temporal.UnsupportedTemporalException;
import app.temporal.ValueRange;

/**
 * Gives default query, range and get behaviour for temporal accessors, built on the subclass's
 * isSupported and getLong.
 */
public abstract class AbstractTemporalAccessor implements TemporalAccessor {

	@Override
    public <R> R query(TemporalQuery<R> query) {
    	// Precision, zone id and chronology queries return null by default. All other queries are
    	// answered by the query itself.
    	if (query == TemporalQueries.PRECISION ||
    			query == TemporalQueries.ZONE_ID ||
    			query == TemporalQueries.CHRONOLOGY) {
    		return null;
    	}
        return query.queryFrom(this);
    }

	@Override
    public ValueRange range(TemporalField field) {
        // A supported ChronoField returns its fixed range, and an unsupported one throws. Other
        // fields may narrow their range using this accessor.
        if (field instanceof ChronoField) {
            if (isSupported(field)) {
                return field.range();
            }
            throw new UnsupportedTemporalException("Unsupported field: " + field);
        }
        return field.rangeRefinedBy(this);
    }

	@Override
    public int get(TemporalField field) {
        return range(field).checkValidIntValue(getLong(field), field);
    }


}
