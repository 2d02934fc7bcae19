/*
 * Room access to warehouses: a live, name-sorted list per org that hides soft-deleted rows, id
 * lookup, replacing inserts, soft deletion, and a count of live stock_tx rows that reference a
 * warehouse.
 */
package com.selvalix.smartaistock.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WarehouseDao {
    @Query("SELECT * FROM warehouses WHERE orgId = :orgId AND deletedAt IS NULL ORDER BY name")
    fun observeAll(orgId: Long): Flow<List<Warehouse>>

    /**
     * Unlike observeAll, this also returns soft-deleted rows.
     */
    @Query("SELECT * FROM warehouses WHERE id = :id") suspend fun findById(id: String): Warehouse?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(w: Warehouse)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertAll(ws: List<Warehouse>)

    @Query("UPDATE warehouses SET deletedAt = :at WHERE id = :id")
    suspend fun softDelete(id: String, at: Long)

    @Query("""SELECT COUNT(*) FROM stock_tx
              WHERE warehouseId = :warehouseId AND deletedAt IS NULL""")
    suspend fun txCount(warehouseId: String): Int
}
