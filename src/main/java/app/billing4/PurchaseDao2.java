/*
 * Reads, inserts and deletes Purchase rows through a Room database. observePurchases turns changes
 * to the Purchase table into a Flowable that reruns a SELECT through PurchaseQueryCallable on the
 * database's query executor. insertAll binds each entity with PurchaseInsertAdapter, and deleteAll
 * runs the shared DELETE statement from PurchaseDeleteAdapter. Both writers must run off the main
 * thread, and each does its work inside one transaction, so an exception rolls back everything it
 * wrote.
 */
package app.billing4;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renreria.billing.client.db.RenreriaPurchasesDb;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PurchaseDao2 {
    /**
     * PurchaseQueryCallable reads this field to run its query.
     */
    public final RoomDatabase database;
    public final PurchaseInsertAdapter insertAdapter;
    /**
     * Reusable DELETE statement; each acquire in deleteAll is paired with a release in its finally
     * block.
     */
    public final PurchaseDeleteAdapter __preparedStmtOfDeleteAllPurchases;

    public PurchaseDao2(RenreriaPurchasesDb renreriaPurchasesDb) {
        this.database = renreriaPurchasesDb;
        this.insertAdapter = new PurchaseInsertAdapter(renreriaPurchasesDb);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        this.__preparedStmtOfDeleteAllPurchases = new PurchaseDeleteAdapter(renreriaPurchasesDb);
    }

    public final Flowable<List<Purchase>> observePurchases() {
        // Takes zero bind arguments. The acquired query goes to the callable, which releases it
        // when the callable is finalized.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM Purchase", 0);
        String[] tableNames = {"Purchase"};
        PurchaseQueryCallable callable = new PurchaseQueryCallable(this, query);
        Scheduler scheduler = Schedulers.from(this.database.getQueryExecutor());
        // One Maybe serves every table change, and fromCallable calls the callable on each
        // subscription, so each emission reruns the query and yields a fresh list.
        Maybe<List<Purchase>> maybe = Maybe.fromCallable(callable);
        // Emits whenever the Purchase table changes, and each emission runs the query again.
        // Subscribing, unsubscribing and delivery all use the database's query executor.
        return Flowable.create(new TableChangeSource(this.database, tableNames), BackpressureStrategy.LATEST)
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .flatMapMaybe(signal -> maybe);
    }

    public final void deleteAll() {
        // Throws if called on the main thread, before any statement is acquired.
        this.database.assertNotMainThread();
        SupportSQLiteStatement statement = this.__preparedStmtOfDeleteAllPurchases.acquire();
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, so a failed delete
            // rolls back; the statement is released in either case.
            this.database.endTransaction();
            this.__preparedStmtOfDeleteAllPurchases.release(statement);
        }
    }

    public final void insertAll(List<Purchase> list) {
        this.database.assertNotMainThread();
        this.database.beginTransaction();
        try {
            SupportSQLiteStatement statement = this.insertAdapter.acquire();
            try {
                // With an empty list, the transaction commits without writing any rows.
                Iterator<Purchase> iterator = list.iterator();
                while (iterator.hasNext()) {
                    this.insertAdapter.bind(statement, iterator.next());
                    // The adapter's SQL is INSERT OR IGNORE, so a row that hits a constraint is
                    // skipped and the batch goes on.
                    statement.executeInsert();
                }
            } finally {
                // Released before the transaction ends, even if a bind or insert throws; in that
                // case setTransactionSuccessful is skipped and every insert rolls back.
                this.insertAdapter.release(statement);
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
