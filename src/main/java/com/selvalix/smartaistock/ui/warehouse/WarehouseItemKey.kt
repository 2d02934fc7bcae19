/*
 * Maps a list index to the key that the supplied function gives for the warehouse at that
 * position.
 */
package com.selvalix.smartaistock.ui.warehouse

import com.selvalix.smartaistock.data.Warehouse

class WarehouseItemKey(
    private val items: List<Warehouse>,
    private val key: (Warehouse) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
