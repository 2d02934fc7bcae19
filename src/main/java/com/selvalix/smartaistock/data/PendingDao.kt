package com.selvalix.smartaistock.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingDao {
    @Insert
    suspend fun insert(p: PendingChange): Long

    /**
     * Removes every queued change for that entity, whatever its op.
     */
    @Query("DELETE FROM pending_changes WHERE entity = :entity AND entityId = :entityId")
    suspend fun deleteFor(entity: String, entityId: String)

    /** 대기 건수. */
    @Query("SELECT COUNT(*) FROM pending_changes")
    fun observeCount(): Flow<Int>

    /** FIFO 순으로 대기 변경을 가져온다. */
    @Query("SELECT * FROM pending_changes ORDER BY id ASC")
    suspend fun batch(): List<PendingChange>

    /** 지정한 변경을 로그에서 제거. */
    @Query("DELETE FROM pending_changes WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    /**
     * A null err clears the recorded error; the row stays queued.
     */
    @Query("UPDATE pending_changes SET lastError = :err WHERE id = :id")
    suspend fun setError(id: Long, err: String?)
}
