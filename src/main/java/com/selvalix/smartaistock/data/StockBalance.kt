package com.selvalix.smartaistock.data

/** 입출고 라인 + 헤더 부호를 합산해 만든 재고 잔액 row (VIEW 가 아닌 일반 SELECT). */
data class StockBalance(
    val itemId: String,
    val itemName: String,
    val barcode: String?,
    val unit: String,
    val warehouseId: String,
    val warehouseName: String,
    val qty: Int,
)
