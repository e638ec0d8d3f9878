/*
 * When run, reports a page to the holder's page listener as added.
 */
package app.billing;

import model.PageData;
import sync.TaskRunner;

public final class PageWriteTask implements TaskRunner.Task {
    public final PageViewHolder store;
    public final PageData page;
    public final int index;

    @Override
    public final Object execute()  {
        PageViewHolder holder = this.store;
        PageData pageData = this.page;
        int idx = this.index;
        // Adds one to the index, so index 0 is reported as running id 1.
        holder.pageListener.onPageAdded(pageData, idx + 1);
        return null;
    }

    public PageWriteTask(PageViewHolder store, PageData page, int index) {
        this.store = store;
        this.page = page;
        this.index = index;
    }
}
