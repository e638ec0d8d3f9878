package app.billing4;

import androidx.navigation.s_2;

import com.renreria.billing.client.db.RenreriaPurchasesDb;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import executors.ExecutorScheduler;

import flowable.CreateFlowable;
import flowable.FlatMapMaybeFlowable;
import flowable.ObserveOnFlowable;
import flowable.SubscribeOnFlowable;
import flowable.UnsubscribeOnFlowable;

import maybe.CallableMaybe;

import reactive.FlowableDefaults;
import reactive.Scheduler;

import roomdb.Database;
import roomdb.MaybeMapper;
import roomdb.RoomRx;
import roomdb.SqlQuery;
import roomdb.TableChangeSource;

import schedulers.SchedulerProvider;

import sqlite.SqlStatement;

/**
 * DAO for the Purchase table. Writes must run off the main thread.
 */
public final class PurchaseDao2 implements PurchaseDao {
    public final Database database;
    public final PurchaseInsertAdapter insertAdapter;
    public final PurchaseDeleteAdapter __preparedStmtOfDeleteAllPurchases;

    public PurchaseDao2(RenreriaPurchasesDb renreriaPurchasesDb) {
        this.database = renreriaPurchasesDb;
        this.insertAdapter = new PurchaseInsertAdapter(renreriaPurchasesDb);
        new AtomicBoolean(false);
        new AtomicBoolean(false);
        this.__preparedStmtOfDeleteAllPurchases = new PurchaseDeleteAdapter(renreriaPurchasesDb);
    }

    @Override
    public final FlatMapMaybeFlowable observePurchases() {
        // The query has no bound arguments, hence the count of 0.
        SqlQuery query = SqlQuery.acquire(0, "SELECT * FROM Purchase");
        Database db = this.database;
        String[] tableNames = {"Purchase"};
        PurchaseQueryCallable callable = new PurchaseQueryCallable(this, query);
        Object nothing = RoomRx.NOTHING;
        Executor executor = db.queryExecutor;
        Scheduler defaultScheduler = SchedulerProvider.defaultScheduler;
        ExecutorScheduler scheduler = new ExecutorScheduler(executor);
        CallableMaybe maybe = new CallableMaybe<>(callable);
        // Emits whenever the Purchase table changes, and each emission runs the query again.
        TableChangeSource changeSource = new TableChangeSource(db, tableNames);
        int initialBufferSize = FlowableDefaults.BUFFER_SIZE;
        CreateFlowable created = new CreateFlowable<>(changeSource);
        // Subscribing, unsubscribing and delivery all use the database's query executor.
        SubscribeOnFlowable subscribed = new SubscribeOnFlowable<>(created, scheduler, false);
        UnsubscribeOnFlowable unsubscribed = new UnsubscribeOnFlowable<>(subscribed, scheduler);
        int bufferSize = FlowableDefaults.BUFFER_SIZE;
        s_2.r(bufferSize, "bufferSize");
        ObserveOnFlowable observed = new ObserveOnFlowable<>(unsubscribed, scheduler, bufferSize);
        MaybeMapper mapper = new MaybeMapper(maybe);
        s_2.r(Integer.MAX_VALUE, "maxConcurrency");
        // Each table-change signal maps to a fresh query result from the callable.
        return new FlatMapMaybeFlowable<>(observed, mapper);
    }

    @Override
    public final void deleteAll() {
        // Fails fast when called on the main thread.
        this.database.assertNotMainThread();
        SqlStatement statement = this.__preparedStmtOfDeleteAllPurchases.acquire();
        // If setTransactionSuccessful is not reached, endTransaction rolls the delete back.
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // The statement is released after the transaction ends, even on failure.
            this.__preparedStmtOfDeleteAllPurchases.release(statement);
        }
    }

    @Override
    public final void insertAll(List<Purchase> list) {
        this.database.assertNotMainThread();
        // All inserts share one transaction and one statement. Any failure rolls back every row in
        // the list, and an empty list commits nothing.
        this.database.beginTransaction();
        try {
            SqlStatement statement = this.insertAdapter.acquire();
            try {
                Iterator<Purchase> iterator = list.iterator();
                while (iterator.hasNext()) {
                    // bind overwrites all three placeholders every time, so reusing the statement
                    // carries no values over between rows.
                    this.insertAdapter.bind(statement, iterator.next());
                    statement.executeInsert();
                }
            } finally {
                this.insertAdapter.release(statement);
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
