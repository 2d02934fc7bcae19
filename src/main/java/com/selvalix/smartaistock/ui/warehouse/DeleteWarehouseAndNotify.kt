/*
 * Deletes a warehouse through the repository, clears the pending-delete state, and shows a
 * snackbar when the repository refuses the deletion.
 */
package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.selvalix.smartaistock.data.StockRepository
import com.selvalix.smartaistock.data.Warehouse

suspend fun deleteWarehouseAndNotify(
    repository: StockRepository,
    warehouse: Warehouse,
    snackbar: SnackbarHostState,
    deleting: MutableState<Warehouse?>
) {
    val deleted = repository.deleteWarehouse(warehouse)
    // Cleared before showSnackbar, which suspends until the snackbar is dismissed, so the pending
    // state resets without waiting.
    deleting.value = null
    if (!deleted) {
        snackbar.showSnackbar("입출고 이력이 있는 창고는 삭제할 수 없습니다. 이력을 먼저 정리하세요.")
    }
}
