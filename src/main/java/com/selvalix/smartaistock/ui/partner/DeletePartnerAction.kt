package com.selvalix.smartaistock.ui.partner

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Partner

/** Marks the given partner as the one pending deletion. */
internal class DeletePartnerAction(
    private val partner: Partner,
    private val deleting: MutableState<Partner?>,
) : () -> Unit {
    /**
     * Only records the pending partner; nothing is removed from storage here.
     */
    override fun invoke() {
        deleting.value = partner
    }
}
