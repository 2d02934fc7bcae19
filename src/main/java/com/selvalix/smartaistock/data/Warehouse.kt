/*
 * Room entity for the warehouses table, scoped by orgId; a non-null deletedAt marks a soft-deleted
 * row.
 */
package com.selvalix.smartaistock.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "warehouses")
data class Warehouse(
    @PrimaryKey val id: String = newId(),
    val orgId: Long, val name: String, val location: String = "", val memo: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null
)
