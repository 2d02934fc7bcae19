package com.selvalix.smartaistock.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 입출고 (입고/출고/조정) — 헤더. 품목은 stock_tx_line 으로. */
@Entity(tableName = "stock_tx")
data class StockTx(
    @PrimaryKey val id: String = newId(),
    val orgId: Long,
    val warehouseId: String,
    val type: TxType,
    val partnerId: String? = null,
    val partnerName: String = "",
    val txDate: Long = System.currentTimeMillis(),
    val memo: String = "",
    val createdByName: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
)
