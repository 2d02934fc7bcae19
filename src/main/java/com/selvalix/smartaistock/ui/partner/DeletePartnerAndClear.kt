/*
 * Deletes a partner through the repository, then clears the pending-deletion state.
 */
package com.selvalix.smartaistock.ui.partner

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.StockRepository

internal suspend fun deletePartnerAndClear(
    repository: StockRepository,
    partner: Partner,
    deleting: MutableState<Partner?>,
) {
    repository.deletePartner(partner)
    // Runs only after deletePartner returns; if that call throws, the state keeps its partner.
    deleting.value = null
}
