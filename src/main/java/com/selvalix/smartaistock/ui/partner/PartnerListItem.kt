/*
 * Renders one partner from the list as a clickable card, and passes the editing and deleting
 * states to its click action and its content.
 */
package com.selvalix.smartaistock.ui.partner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.ui.common.BoxonCard

@Composable
internal fun PartnerListItem(
    index: Int,
    items: List<Partner>,
    editing: MutableState<Partner?>,
    deleting: MutableState<Partner?>,
) {
    val partner = items[index]
    // Kept across recompositions and rebuilt only when the partner at this index changes.
    val onClick = remember(partner) { EditPartnerAction(partner, editing) }
    BoxonCard(onClick = onClick) {
        PartnerCardContent(partner, editing, deleting).invoke(this)
    }
}
