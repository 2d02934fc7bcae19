/*
 * Persists an edited partner, then clears the editing state.
 */
package com.selvalix.smartaistock.ui.partner

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.StockRepository

suspend fun saveEditedPartner(repository: StockRepository, saved: Partner, editing: MutableState<Partner?>) {
    repository.savePartner(saved)
    // Reached only if savePartner returns normally; if it throws, editing keeps its partner.
    editing.value = null
}
