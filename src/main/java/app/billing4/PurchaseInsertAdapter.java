/*
 * Binds one Purchase to a reusable INSERT statement; PurchaseDao2.insertAll calls bind and then
 * executeInsert once per entity.
 */
package app.billing4;

import com.renreria.billing.client.db.RenreriaPurchasesDb;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class PurchaseInsertAdapter extends EntityInsertionAdapter<Purchase> {
    public PurchaseInsertAdapter(RenreriaPurchasesDb database) {
        super(database);
    }

    @Override
    public final String createQuery() {
        // nullif stores an id of 0 as NULL instead of 0; OR IGNORE skips any row that violates a
        // constraint instead of failing.
        return "INSERT OR IGNORE INTO `Purchase` (`purchase_info`,`signature`,`id`) VALUES (?,?,nullif(?, 0))";
    }

    @Override
    public final void bind(SupportSQLiteStatement statement, Purchase entity) {
        Purchase purchase = (Purchase) entity;
        String purchaseInfo = purchase.purchaseInfo;
        // Indices are 1-based and follow the column order in createQuery. A null string is bound
        // with bindNull instead of bindString.
        if (purchaseInfo == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, purchaseInfo);
        }
        String signature = purchase.signature;
        if (signature == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, signature);
        }
        // The id is always bound; a value of 0 becomes NULL through nullif in the SQL.
        statement.bindLong(3, purchase.id);
    }
}
