/*
 * Looks up a page by its nimbus_id column through BookDatabase.queryPage and returns whatever that
 * query yields as the task result.
 */
package app.storage;

public final class QueryByNimbusIdTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final String nimbusId;
    public final boolean withDeleted;

    public QueryByNimbusIdTask(BookDatabase owner, BookDatabase.BlockingResult returnMethod,
                               String nimbusId) {
        owner.super(returnMethod);
        this.owner = owner;
        this.nimbusId = nimbusId;
        // Set to false by the only constructor, so queryPage always receives false.
        withDeleted = false;
    }

    @Override
    public final Object execute() {
        String[] args = {nimbusId};
        return BookDatabase.queryPage(owner, "nimbus_id=?",
                args, this.withDeleted);
    }
}
