/*
 * Runs as a database task that passes its list, as given, to the database's insertTemporaryFiles
 * and returns null as its result.
 */
package app.storage;

import java.util.ArrayList;
import java.util.List;

public final class PageListTask extends BookDatabase.DbTask {
    public final BookDatabase db;
    public final List list;

    public PageListTask(BookDatabase db, BookDatabase.BlockingResult blockingResult, ArrayList list) {
        db.super(blockingResult);
        this.db = db;
        this.list = list;
    }

    @Override // app.storage.BookDatabase.DbTask
    public final Object execute() {
        this.db.insertTemporaryFiles(this.list);
        return null;
    }
}
