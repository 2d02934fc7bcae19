/*
 * Upserts, lists and soft-deletes partners for one org. REPLACE inserts overwrite rows with the
 * same id. Both listing queries exclude soft-deleted rows and return name-sorted Flows.
 */
package com.selvalix.smartaistock.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PartnerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(p: Partner)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(ps: List<Partner>)

    /**
     * BOTH partners match any requested type; for example, IN returns IN and BOTH rows, never OUT.
     */
    @Query("SELECT * FROM partners WHERE orgId = :orgId AND deletedAt IS NULL AND (type = :type OR type = 'BOTH') ORDER BY name")
    fun observeByType(orgId: Long, type: PartnerType): Flow<List<Partner>>

    @Query("SELECT * FROM partners WHERE orgId = :orgId AND deletedAt IS NULL ORDER BY name")
    fun observeAll(orgId: Long): Flow<List<Partner>>

    @Query("UPDATE partners SET deletedAt = :at, updatedAt = :at WHERE id = :id")
    suspend fun softDelete(id: String, at: Long)
}
