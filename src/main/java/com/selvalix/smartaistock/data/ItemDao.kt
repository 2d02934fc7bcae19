/*
 * Reads and writes items for one org. REPLACE inserts act as upserts keyed by id. findByBarcode
 * and observeAll skip soft-deleted rows, but findById does not. observeAll's Flow emits the
 * name-sorted list again whenever the table changes.
 */
package com.selvalix.smartaistock.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: Item)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<Item>)

    @Query("SELECT * FROM items WHERE id = :id")
    suspend fun findById(id: String): Item?

    @Query("SELECT * FROM items WHERE orgId = :orgId AND barcode = :barcode AND deletedAt IS NULL LIMIT 1")
    suspend fun findByBarcode(orgId: Long, barcode: String): Item?

    @Query("SELECT * FROM items WHERE orgId = :orgId AND deletedAt IS NULL ORDER BY name")
    fun observeAll(orgId: Long): Flow<List<Item>>

    /**
     * Both stamps get the same time, so the deletion also counts as the latest update.
     */
    @Query("UPDATE items SET deletedAt = :at, updatedAt = :at WHERE id = :id")
    suspend fun softDelete(id: String, at: Long)
}
