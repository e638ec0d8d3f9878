/*
 * Supplies the SQL for a shared, reusable statement that removes every row of the Purchase table;
 * PurchaseDao2.deleteAll acquires and releases it.
 */
package app.billing4;

import com.renreria.billing.client.db.RenreriaPurchasesDb;

import androidx.room.SharedSQLiteStatement;

public final class PurchaseDeleteAdapter extends SharedSQLiteStatement {
    public PurchaseDeleteAdapter(RenreriaPurchasesDb database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM Purchase";
    }
}
