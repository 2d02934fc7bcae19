package com.selvalix.smartaistock.sync

/** Sync 상태. */
data class SyncState(
    val syncing: Boolean = false,
    val lastError: String? = null,
    val lastSyncAt: Long? = null,
)
