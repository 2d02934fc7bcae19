/*
 * Declares the Room database over six entity tables and hands out five DAOs; build opens the
 * on-disk smartaistock.db file.
 */
package com.selvalix.smartaistock.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Item::class, Partner::class, StockTx::class, StockTxLine::class, Warehouse::class, PendingChange::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun itemDao(): ItemDao
    abstract fun partnerDao(): PartnerDao
    abstract fun stockTxDao(): StockTxDao
    abstract fun warehouseDao(): WarehouseDao
    abstract fun pendingDao(): PendingDao

    companion object {
        /**
         * With no migration path, a version change drops and recreates every table, losing local
         * rows, including pending changes.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "smartaistock.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
