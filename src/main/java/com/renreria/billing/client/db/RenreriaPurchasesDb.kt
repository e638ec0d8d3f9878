/*
 * Room database that exposes a purchase DAO, with a mutable, nullable shared instance slot that
 * starts null.
 */
package com.renreria.billing.client.db

import androidx.room.RoomDatabase
import app.billing4.PurchaseDao2

abstract class RenreriaPurchasesDb: RoomDatabase() {
    abstract fun purchaseDao() : PurchaseDao2
    companion object {
        @JvmField
        var instance: RenreriaPurchasesDb? = null
    }
}
