/*
 * Suspending save step that persists the given warehouse through the repository and then clears
 * the shared editing state.
 */
package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.StockRepository
import com.selvalix.smartaistock.data.Warehouse
import kotlinx.coroutines.CoroutineScope

internal class SaveWarehouseAction(private val repo: StockRepository, private val saved: Warehouse, private val editing: MutableState<Warehouse?>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    repo.saveWarehouse(saved)
    // This runs only after saveWarehouse returns, so if the save throws, editing keeps its
    // warehouse.
    editing.value = null
  }
}
