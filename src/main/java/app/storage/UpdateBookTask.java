package app.storage;

import app.ink.Notebook;

public final class UpdateBookTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final Notebook book;
    public final boolean forceSave, notifyListeners;

    public UpdateBookTask(BookDatabase owner, ResultCallback status, Notebook book,
                          boolean forceSave, boolean notifyListeners) {
        owner.super(status);
        this.owner = owner;
        this.book = book;
        this.forceSave = forceSave;
        this.notifyListeners = notifyListeners;
    }

    @Override
    public final Object execute() {
        // forceSave selects mode 1, otherwise mode 3. The last flag is always false here, and the
        // same book is returned.
        owner.writeBook(book, forceSave ? 1 : 3, notifyListeners,
                false);
        return book;
    }
}
