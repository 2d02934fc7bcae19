/*
 * Click handler that puts its warehouse into the shared deleting state when invoked.
 */
package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Warehouse

internal class DeleteWarehouseClick(private val warehouse: Warehouse, private val deleting: MutableState<Warehouse?>) : () -> Unit {
  override fun invoke() {
    deleting.value = warehouse
  }
}
