/*
 * Wraps one source object for two jobs. As a mapper it fills a map from a cursor, and as work it
 * loads a cache. Each method casts source to its own type.
 */
package app.billing;

import android.database.Cursor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import loading.LoadGuard;
import storage.Cache;
import storage.Mappers;
import sync.TaskRunner;

public final class CursorMapper implements TaskRunner.Task, Mappers.Mapper, LoadGuard.Work {
    public final Object source;

    public CursorMapper(Object source) {
        this.source = source;
    }

    // Groups the rows' second and third columns by the id in the first column.
    @Override
    public final Object apply(Object obj) {
        Map<Long, Set<Mappers.Row>> map = (Map<Long, Set<Mappers.Row>>) this.source;
        Cursor cursor = (Cursor)obj;

        // Reads from the current position to the end without closing the cursor. For example, rows
        // (5,a,b), (5,c,d) and (7,a,b) give 5→{(a,b),(c,d)} and 7→{(a,b)}.
        while (cursor.moveToNext()) {
            long longValue = cursor.getLong(0);
            Set set = (Set)map.get(longValue);
            if (set == null) {
                set = new HashSet();
                map.put(longValue, set);
            }
            set.add(new Mappers.Row(cursor.getString(1), cursor.getString(2)));
        }

        // The result exists only in the passed map. The method always returns null.
        return null;
    }

    @Override
    public final Object execute() {
        return ((Cache)this.source).load();
    }
}
