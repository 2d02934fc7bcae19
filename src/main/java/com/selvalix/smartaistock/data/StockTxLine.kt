package com.selvalix.smartaistock.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** 입출고 품목 라인 — 수량 + 어디서 기록됐는지(source). */
@Entity(tableName = "stock_tx_line", indices = [Index("txId"), Index("itemId")])
data class StockTxLine(
    @PrimaryKey val id: String = newId(),
    val txId: String,
    val itemId: String,
    val qty: Int,
    val source: LineSource = LineSource.MANUAL,
    val seq: Int = 0,
)
