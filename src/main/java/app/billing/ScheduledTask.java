/*
 * When run, sets a page's modified time in the holder's database to the clock's current time plus
 * delay, without deleting any pages.
 */
package app.billing;

import model.PageData;
import sync.TaskRunner;

public final class ScheduledTask implements TaskRunner.Task {
    public final PageViewHolder store;
    public final PageData page;
    public final long delay;

    @Override
    public final Object execute() {
        PageViewHolder holder = this.store;
        PageData page = this.page;
        long milli = this.delay;

        // For example, a delay of 0 stores the current time and a negative delay stores an earlier
        // one.
        holder.database.setModifiedTime(holder.clock.currentTime() + milli, page);
        return null;
    }

    public ScheduledTask(PageViewHolder store, PageData page, long delay) {
        this.store = store;
        this.page = page;
        this.delay = delay;
    }
}
