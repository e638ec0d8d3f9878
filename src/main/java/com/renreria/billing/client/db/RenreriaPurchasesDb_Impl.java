package com.renreria.billing.client.db;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.billing4.PurchaseDao;
import app.billing4.PurchaseDao2;

import z0.h;
import z0.q_2;

/**
 * Builds the open helper for a database holding one Purchase table with purchase info, signature
 * and an autoincrement id.
 */
public final class RenreriaPurchasesDb_Impl extends RenreriaPurchasesDb {
  public volatile PurchaseDao2 _purchaseDao;

  @Override
  public final d1.d_2 e(z0.b_2 configuration) {
    final q_2 _openCallback = new q_2(configuration, new q_2.a_2(1) {
      @Override
      public final void a(e1.a_2 _db) {
        // Must stay in step with the column map in g, or the check there reports a mismatch.
        _db.n("CREATE TABLE IF NOT EXISTS `Purchase` (`purchase_info` TEXT NOT NULL, `signature` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.n("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash string passed to q_2 below.
        _db.n("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '60e735f841f3f9d264b10e82a545e01c')");
      }

      @Override
      public final void b(e1.a_2 _db) {
        // Drops the table outright; stored purchases are lost.
        _db.n("DROP TABLE IF EXISTS `Purchase`");
      }

      @Override
      public final void c() {
      }

      @Override
      public final void d(e1.a_2 _db) {
        // The database reference is stored before h(_db) and the registered callbacks run.
        RenreriaPurchasesDb_Impl.this.a = _db;
        RenreriaPurchasesDb_Impl.this.h(_db);
        if (RenreriaPurchasesDb_Impl.this.h != null) {
          for (int _i = 0, _size = RenreriaPurchasesDb_Impl.this.h.size(); _i < _size; _i++) {
            RenreriaPurchasesDb_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public final void f(e1.a_2 _db) {
        b1.c_2.a(_db);
      }

      @Override
      public final q_2.b_2 g(e1.a_2 _db) {
        // The expected schema. g returns false with both the expected and the found layout when
        // the existing table differs.
        final HashMap<String, b1.d_2.a_2> _columnsPurchase = new HashMap<String, b1.d_2.a_2>(3);
        _columnsPurchase.put("purchase_info", new b1.d_2.a_2("purchase_info", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("signature", new b1.d_2.a_2("signature", "TEXT", true, 0, null, 1));
        _columnsPurchase.put("id", new b1.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        final HashSet _foreignKeysPurchase = new HashSet(0);
        final HashSet _indicesPurchase = new HashSet(0);
        final b1.d_2 _infoPurchase = new b1.d_2("Purchase", _columnsPurchase, _foreignKeysPurchase, _indicesPurchase);
        final b1.d_2 _existingPurchase = b1.d_2.a(_db, "Purchase");
        if (! _infoPurchase.equals(_existingPurchase)) {
          return new q_2.b_2(false, "Purchase(com.renreria.billing.client.db.model.PurchaseEntity).\n"
                  + " Expected:\n" + _infoPurchase + "\n"
                  + " Found:\n" + _existingPurchase);
        }
        return new q_2.b_2(true, null);
      }

      @Override
      public final void e() {
      }
    }, "60e735f841f3f9d264b10e82a545e01c", "c84fd4e3ca01ffadaf144c0a0431ed0c");
    final Context _context = configuration.b;
    final String _name = configuration.c;
    // A null context is rejected here before any helper is built.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final d1.d_2.b_2 _sqliteConfig = new d1.d_2.b_2(_context, _name, _openCallback, false);
    final d1.d_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public final h d() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
    return new h(this, _shadowTablesMap, _viewTables, "Purchase");
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> f() {
    final HashMap<Class<?>, List<Class<?>>> _typeConverters = new HashMap<Class<?>, List<Class<?>>>();
    // PurchaseDao is registered with an empty list.
    _typeConverters.put(PurchaseDao.class, Collections.emptyList());
    return _typeConverters;
  }

  @Override
  public final PurchaseDao purchaseDao() {
    // Double-checked lazy creation. The volatile field makes the unlocked read see a fully built
    // DAO, and the lock ensures at most one PurchaseDao2 is made.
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
}
