/*
 * Holds one line's item id, name, optional barcode, unit, quantity and LineSource.
 */
package com.selvalix.smartaistock.data

data class TxLineDetail(
    val id: String, val itemId: String, val itemName: String,
    val barcode: String?, val unit: String, val qty: Int, val source: LineSource
)
