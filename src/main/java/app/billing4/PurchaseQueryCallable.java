/*
 * Runs the Purchase SELECT against the owning DAO's database and maps each cursor row to a
 * Purchase, returning all rows as a list. PurchaseDao2.observePurchases wraps it in a Maybe, so
 * call can run many times against the same query object. That query is released only when this
 * callable is finalized.
 */
package app.billing4;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

public final class PurchaseQueryCallable implements Callable {
    public final PurchaseDao2 owner;
    public final RoomSQLiteQuery statement;

    public PurchaseQueryCallable(PurchaseDao2 owner, RoomSQLiteQuery statement) {
        this.owner = owner;
        this.statement = statement;
    }

    @Override
    public final Object call() throws Exception {
        // No cursor copy and no cancellation signal are requested.
        Cursor cursor = DBUtil.query(this.owner.database, this.statement, false, null);
        try {
            // Indices are looked up by name once per call; a missing column throws instead of
            // reading the wrong field.
            int i = CursorUtil.getColumnIndexOrThrow(cursor, "purchase_info");
            int j = CursorUtil.getColumnIndexOrThrow(cursor, "signature");
            int k = CursorUtil.getColumnIndexOrThrow(cursor, "id");
            // Sized to the row count so the list does not grow while filling.
            ArrayList purchases = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                String purchaseInfo;
                String signature;
                if (cursor.isNull(i)) {
                    purchaseInfo = null;
                } else {
                    purchaseInfo = cursor.getString(i);
                }
                if (cursor.isNull(j)) {
                    signature = null;
                } else {
                    signature = cursor.getString(j);
                }
                // The id is not a constructor argument, so it is set after construction.
                Purchase purchase = new Purchase(purchaseInfo, signature);
                int m = cursor.getInt(k);
                purchase.id = m;
                purchases.add(purchase);
            }
            return purchases;
        } finally {
            // Closed even if mapping a row throws.
            cursor.close();
        }
    }

    @Override
    protected final void finalize() {
        // Returns the acquired query to Room once this callable is garbage-collected.
        this.statement.release();
    }
}
