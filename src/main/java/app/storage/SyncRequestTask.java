/*
 * Records a sync request by inserting one sync_request row with entity_type 1, the local id and
 * the request id; the task returns null.
 */
package app.storage;

import android.content.ContentValues;

public final class SyncRequestTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final long localId;
    public final String requestId;

    public SyncRequestTask(BookDatabase owner, BookDatabase.BlockingResult returnMethod,
                           long localId, String requestId) {
        owner.super(returnMethod);
        this.owner = owner;
        this.localId = localId;
        this.requestId = requestId;
    }

    @Override
    public final Object execute() {
        final String table = "sync_request";
        ContentValues values = new ContentValues();
        values.put("entity_type", 1);
        values.put("local_id", localId);
        values.put("request_id", requestId);

        // The value returned by insert is discarded, so the task's result is null whether or not a
        // row was added.
        owner.database.insert(table, null, values);

        return null;
    }
}
