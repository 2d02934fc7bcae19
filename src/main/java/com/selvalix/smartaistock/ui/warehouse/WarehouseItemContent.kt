package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.selvalix.smartaistock.data.StockBalance
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.ui.common.BoxonCard

/**
 * Draws one warehouse card per index; the index must fall within items.
 */
class WarehouseItemContent(
    private val items: List<Warehouse>,
    private val balances: State<List<StockBalance>>,
    private val editing: MutableState<Warehouse?>,
    private val deleting: MutableState<Warehouse?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val warehouse = items[index]
        // Reading balances.value here recomposes the item whenever balances change.
        // Scans every balance for each item; an empty result passes an empty stock list.
        val stock = balances.value.filter { it.warehouseId == warehouse.id }
        // Clicking the card opens the edit dialog for this warehouse.
        val onClick: () -> Unit = remember(warehouse) { { editing.value = warehouse } }
        BoxonCard(onClick = onClick) {
            WarehouseCardBody(warehouse, stock, editing, deleting).invoke(this)
        }
    }
}
