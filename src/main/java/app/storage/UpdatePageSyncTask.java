/*
 * Stores a page's sync fields into its page row, found by localId: the converted sync flags and,
 * unless skipNimbusId is set, its nimbus id and version. The task returns null.
 */
package app.storage;

import android.content.ContentValues;

import app.ink.NimbusPage;

public final class UpdatePageSyncTask extends BookDatabase.DbTask {
    public final BookDatabase owner;
    public final NimbusPage nimbusData;
    public final boolean skipNimbusId;

    public UpdatePageSyncTask(BookDatabase owner, BookDatabase.BlockingResult returnMethod,
                              NimbusPage nimbusData) {
        owner.super(returnMethod);
        this.owner = owner;
        this.nimbusData = nimbusData;
        // Set to false by the only constructor, so the nimbus columns are written on every run.
        skipNimbusId = false;
    }

    @Override
    public final Object execute() {
        NimbusPage parent = nimbusData;
        final String table = "page";

        ContentValues values = new ContentValues();
        // syncFlags go through SyncStatusCodes.toStored before storage instead of being written as
        // they are.
        values.put("sync_flags", androidx.appcompat.widget.SyncStatusCodes.toStored(parent.syncFlags));
        if (!skipNimbusId) {
            values.put("nimbus_id", parent.nimbusId);
            values.put("nimbus_version", parent.nimbusVersion);
        }

        final String[] args = {Long.toString(nimbusData.localId)};
        owner.database.update(table, values, "_id=?", args);

        return null;
    }
}
