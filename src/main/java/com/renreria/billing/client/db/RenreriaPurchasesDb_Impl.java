/*
 * Room database implementation with a single Purchase table of purchase_info and signature text
 * columns plus an autoincrement id. createOpenHelper builds the SQLite helper. The helper's
 * delegate creates or drops the table, checks the table's actual schema against the expected one,
 * and on open stores the database, starts invalidation tracking and runs the registered callbacks.
 * The DAO is created lazily once, and clearAllTables empties the table inside a transaction.
 */
package com.renreria.billing.client.db;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.billing4.PurchaseDao2;

public final class RenreriaPurchasesDb_Impl extends RenreriaPurchasesDb {
  public volatile PurchaseDao2 _purchaseDao;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built for schema version 1. The two hash strings after it are what Room
    // compares with room_master_table to notice schema changes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public final void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_info` TEXT NOT NULL, `signature` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here must equal the first hash passed to RoomOpenHelper, or
        // opening fails on the identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '60e735f841f3f9d264b10e82a545e01c')");
      }

      @Override
      public final void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Purchase`");
      }

      @Override
      public final void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public final void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the invalidation tracker starts, and callbacks then run in
        // list order.
        RenreriaPurchasesDb_Impl.this.mDatabase = _db;
        RenreriaPurchasesDb_Impl.this.internalInitInvalidationTracker(_db);
        if (RenreriaPurchasesDb_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = RenreriaPurchasesDb_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            RenreriaPurchasesDb_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public final void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected layout: both text columns are not null, and id is the not-null primary key at
        // position 1. Any difference returns a failed result carrying the expected and found
        // tables, which makes the open fail.
        final HashMap<String, TableInfo.Column> _columnsPurchase = new HashMap<String, TableInfo.Column>(3);
        _columnsPurchase.put("purchase_info", new TableInfo.Column("purchase_info", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("signature", new TableInfo.Column("signature", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet _foreignKeysPurchase = new HashSet(0);
        final HashSet _indicesPurchase = new HashSet(0);
        final TableInfo _infoPurchase = new TableInfo("Purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
        final TableInfo _existingPurchase = TableInfo.read(_db, "Purchase");
        if (! _infoPurchase.equals(_existingPurchase)) {
          return new RoomOpenHelper.ValidationResult(false, "Purchase(com.renreria.billing.client.db.model.PurchaseEntity).\n"
                  + " Expected:\n" + _infoPurchase + "\n"
                  + " Found:\n" + _existingPurchase);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      @Override
      public final void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "60e735f841f3f9d264b10e82a545e01c", "c84fd4e3ca01ffadaf144c0a0431ed0c");
    final Context _context = configuration.context;
    final String _name = configuration.name;
    // The null check runs before the helper configuration is built, since the builder needs the
    // context.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(_name).callback(_openCallback).noBackupDirectory(false).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so Purchase is the only table whose changes notify
    // observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Purchase");
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    // PurchaseDao2 is registered with an empty list.
    _typeConverters.put(PurchaseDao2.class, Collections.emptyList());
    return _typeConverters;
  }

  @Override
  public final PurchaseDao2 purchaseDao() {
    // Double-checked creation; the volatile field lets other threads see the finished DAO without
    // locking.
    if (_purchaseDao != null) {
      return _purchaseDao;
    } else {
      synchronized(this) {
        if(_purchaseDao == null) {
          _purchaseDao = new PurchaseDao2(this);
        }
        return _purchaseDao;
      }
    }
  }

  @Override
  public final void clearAllTables() {
    // This rejects calls on the main thread before any database work begins.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Purchase`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs even if the delete failed. VACUUM runs only outside a transaction,
      // because SQLite refuses VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
