/*
 * Room row for an org-scoped partner, typed IN, OUT or BOTH, soft-deleted by setting deletedAt.
 */
package com.selvalix.smartaistock.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "partners")
data class Partner(
    @PrimaryKey val id: String = newId(),
    val orgId: Long,
    val name: String,
    val type: PartnerType = PartnerType.BOTH,
    val phone: String = "",
    val memo: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
)
