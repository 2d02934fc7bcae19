/*
 * Click handler that writes its warehouse into the shared editing state, selecting it for editing.
 */
package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Warehouse

internal class EditWarehouseClick(private val warehouse: Warehouse, private val editing: MutableState<Warehouse?>) : () -> Unit {
  override fun invoke() {
    editing.value = warehouse
  }
}
