/*
 * Draws one partner's card: type badge and name, an optional caption, a divider, then edit and
 * delete text buttons. The buttons never change the partner themselves. They write it into the
 * editing or deleting MutableState supplied by the caller, and whatever reads that shared state
 * reacts.
 */
package com.selvalix.smartaistock.ui.partner

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.ui.common.PartnerTypeBadge
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.blue
import com.selvalix.smartaistock.ui.theme.errRaw
import com.selvalix.smartaistock.ui.theme.muted
import com.selvalix.smartaistock.ui.theme.r8
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textSub

/**
 * Typed as a composable ColumnScope content block so it can be passed where card content is
 * expected; the two states are owned by the caller and only written here.
 */
internal class PartnerCardContent(
    private val partner: Partner,
    private val editing: MutableState<Partner?>,
    private val deleting: MutableState<Partner?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PartnerTypeBadge(partner.type)
                Text(partner.name, color = textMain, style = T.cardTitle)
            }
            // Phone and memo, skipping blank ones, joined into one caption line
            val joined = listOf(partner.phone, partner.memo).filter { it.isNotBlank() }.joinToString(" · ")
            // Example: phone "A" and memo "" give "A"; both set give "A · B"; both blank give an
            // empty string, so no caption row is drawn.
            if (joined.isNotBlank()) Text(joined, color = textSub, style = T.caption)
            HorizontalDivider(color = muted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The clip comes before clickable so the press ripple stays inside the r8 shape.
                // The padding comes after it, so the padded area is also tappable.
                Text("수정", style = T.label, color = blue, modifier = Modifier.clip(r8).clickable(onClick = EditPartnerInRowAction(partner,editing)).padding(horizontal = 4.dp, vertical = 6.dp))
                // This only records the pending deletion; nothing is removed from data here.
                Text("삭제", style = T.label, color = errRaw, modifier = Modifier.clip(r8).clickable(onClick = DeletePartnerAction(partner,deleting)).padding(horizontal = 8.dp, vertical = 6.dp))
            }
        }
    }
}
