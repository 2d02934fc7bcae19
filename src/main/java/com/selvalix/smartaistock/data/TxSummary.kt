/*
 * Carries one record's TxType, warehouse and partner names, date, memo, optional creator, line
 * count and total quantity.
 */
package com.selvalix.smartaistock.data

data class TxSummary(
    val id: String, val type: TxType, val warehouseName: String, val partnerName: String,
    val txDate: Long, val memo: String, val createdByName: String?,
    val lineCount: Int, val totalQty: Int
)
