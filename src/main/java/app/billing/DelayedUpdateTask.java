/*
 * When run, deletes the given pages from the holder's database and then sets the page's modified
 * time to the clock's current time plus delay.
 */
package app.billing;

import model.PageData;
import sync.TaskRunner;

public final class DelayedUpdateTask implements TaskRunner.Task {
    public final PageViewHolder store;
    public final Iterable items;
    public final PageData page;
    public final long delay;

    @Override
    public final Object execute() {
        PageViewHolder holder = this.store;
        Iterable pageItems = this.items;
        PageData page = this.page;
        long milli = this.delay;
        holder.database.deletePages(pageItems);
        // For example, a current time of 1000 and a delay of 500 store 1500.
        holder.database.setModifiedTime(holder.clock.currentTime() + milli, page);
        return null;
    }

    public DelayedUpdateTask(PageViewHolder store, Iterable items, PageData page, long delay) {
        this.store = store;
        this.items = items;
        this.page = page;
        this.delay = delay;
    }
}
