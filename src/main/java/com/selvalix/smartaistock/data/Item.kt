/*
 * Room row for an org-scoped item; barcode may repeat or be null, and a non-null deletedAt marks
 * soft deletion.
 */
package com.selvalix.smartaistock.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "items")
data class Item(
    @PrimaryKey val id: String = newId(),
    val orgId: Long,
    val barcode: String? = null,          // PK 아님 (비고유 허용)
    val name: String,
    val unit: String = "BOX",
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
)
