/*
 * Click handler that selects its warehouse for editing by writing it into the shared editing
 * state.
 */
package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Warehouse

internal class EditWarehouseCardClick(private val warehouse: Warehouse, private val editing: MutableState<Warehouse?>) : () -> Unit {
  override fun invoke() {
    editing.value = warehouse
  }
}
