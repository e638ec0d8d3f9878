/*
 * Hands a finished save back to PageImageManager. onResult ignores the success flag and calls
 * onSaveFinished with the stored waiter, passing deleteOld as the trim flag.
 */
package app.storage;

import app.ink.Notebook;

public final class PageSaveCallback implements ResultCallback {
    public final boolean deleteOld;
    public final PageImageManager manager;
    public final UriGroupWaiter pageRequest;

    @Override // app.storage.ResultCallback
    public final void onResult(Object result, boolean saveSuccess) {
        // The cast requires the result to be a Notebook, or null.
        Notebook book = (Notebook) result;
        this.manager.onSaveFinished(this.pageRequest, this.deleteOld);
    }

    public PageSaveCallback(PageImageManager manager, UriGroupWaiter pageRequest, boolean deleteOld) {
        this.manager = manager;
        this.pageRequest = pageRequest;
        this.deleteOld = deleteOld;
    }
}
