package com.selvalix.smartaistock.ui.partner

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Partner

/** Marks the given partner as the one being edited, from the card's edit button. */
internal class EditPartnerInRowAction(
    private val partner: Partner,
    private val editing: MutableState<Partner?>,
) : () -> Unit {
    /**
     * Same effect as EditPartnerAction: the card's edit button opens this partner for editing.
     */
    override fun invoke() {
        editing.value = partner
    }
}
