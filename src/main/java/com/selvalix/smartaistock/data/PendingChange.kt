package com.selvalix.smartaistock.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 변경 로그 — 동기화 대기 중인 쓰기를 보관. */
@Entity(tableName = "pending_changes")
data class PendingChange(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val entity: String,
    val op: String,
    val entityId: String,
    val json: String,
    val updatedAt: Long,
    val createdAt: Long = System.currentTimeMillis(),
    val lastError: String? = null,
)
