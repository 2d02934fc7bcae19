package com.selvalix.smartaistock.ui.partner

import androidx.compose.runtime.MutableState
import com.selvalix.smartaistock.data.Partner

/** Marks the given partner as the one being edited. */
internal class EditPartnerAction(
    private val partner: Partner,
    private val editing: MutableState<Partner?>,
) : () -> Unit {
    /**
     * Writing the state recomposes readers of editing; null means no edit is open.
     */
    override fun invoke() {
        editing.value = partner
    }
}
