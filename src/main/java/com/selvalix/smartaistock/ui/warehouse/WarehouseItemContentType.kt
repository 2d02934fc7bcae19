/*
 * Turns a per-warehouse content-type function into an index-based lookup against the captured
 * list.
 */
package com.selvalix.smartaistock.ui.warehouse

import com.selvalix.smartaistock.data.Warehouse

class WarehouseItemContentType(
    private val items: List<Warehouse>,
    private val contentType: (Warehouse) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
