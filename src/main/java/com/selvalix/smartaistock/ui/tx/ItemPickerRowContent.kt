/*
 * Draws one tappable item-picker row for a lazy list, as a composable callable taking a scope and
 * an index. The index picks the item, whose name sits above a barcode and unit caption beside a
 * chevron, and a tap hands that item to onPick.
 */
package com.selvalix.smartaistock.ui.tx

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.muted
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textPlaceholder
import com.selvalix.smartaistock.ui.theme.textSub

/**
 * LazyColumn `items { }` 안의 품목 선택 행 본체.
 */
internal class ItemPickerRowContent(
    private val items: List<Item>,
    private val onPick: (Item) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only index is used, and an index outside items throws.
        val item = items[index]
        // clickable comes before padding, so taps anywhere in the padded row count.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .clickable { onPick(item) }
                .padding(horizontal = 4.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take the leftover width, which keeps the chevron at the
            // right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(item.name, color = textMain, style = T.cardTitle)
                // A null barcode is dropped, so barcode "880" with unit "box" reads "880 · box",
                // and with no barcode it reads just "box".
                Text(
                    listOfNotNull(item.barcode, item.unit).joinToString(" · "),
                    color = textSub, style = T.mono,
                )
            }
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = textPlaceholder,
                modifier = Modifier.size(18.dp),
            )
        }
        // The divider is drawn below the Row, so every row, the last included, ends with one.
        HorizontalDivider(color = muted)
    }
}
