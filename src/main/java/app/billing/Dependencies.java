/*
 * An immutable bundle of an executor, a database, a page listener and a task runner, assigned once
 * in the constructor.
 */
package app.billing;

import java.util.concurrent.Executor;

import storage.Database;
import sync.TaskRunner;

public final class Dependencies {

    public final Database database;

    /**
     * Holds the TaskRunner used to run tasks.
     */
    public final TaskRunner billing;

    public final Executor executor;

    public final PageListener pageStore;

    public Dependencies(final Executor executor, final Database database, final PageListener pageStore, final TaskRunner billing) {
        this.executor = executor;
        this.database = database;
        this.pageStore = pageStore;
        this.billing = billing;
    }
}
