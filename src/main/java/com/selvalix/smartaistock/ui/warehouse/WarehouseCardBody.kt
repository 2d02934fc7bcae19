/*
 * Composable body of a warehouse card, drawn inside a column supplied by the caller. It shows a
 * header with the name and stock totals, an optional details line, a divider, and then edit and
 * delete actions. The two actions only write this warehouse into the editing or deleting state
 * shared with the caller, so nothing is saved or removed here.
 */
package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.selvalix.smartaistock.data.StockBalance
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.ui.common.formatQty
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.blue
import com.selvalix.smartaistock.ui.theme.errRaw
import com.selvalix.smartaistock.ui.theme.muted
import com.selvalix.smartaistock.ui.theme.r8
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textSub

/**
 * The mine list supplies the balances summed in the header, and editing and deleting are handed
 * unchanged to the click handlers.
 */
internal class WarehouseCardBody(private val warehouse: Warehouse, private val mine: List<StockBalance>, private val editing: MutableState<Warehouse?>, private val deleting: MutableState<Warehouse?>) : @Composable (ColumnScope) -> Unit {
  @Composable override fun invoke(scope: ColumnScope) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(warehouse.name, color = textMain, style = T.cardTitle)
        // Shows the count of balance rows and their summed qty. For example, balances of 2, 5 and
        // 10 give 3품목 and formatQty(17), while an empty list gives 0 and formatQty(0).
        Text("${mine.size}품목 · ${formatQty(mine.sumOf { i -> i.qty })}", color = textSub, style = T.caption)
      }
      // Location and memo, skipping whichever is blank
      val details = listOf(warehouse.location, warehouse.memo).filter { it.isNotBlank() }.joinToString(" · ")
      // The line is skipped when both fields are blank, so no empty caption takes space in the
      // spaced column.
      if (details.isNotBlank()) { Text(details, color = textSub, style = T.caption) }
      HorizontalDivider(color = muted)
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Each handler captures this card's warehouse, so a click stores exactly this card's item
        // in the shared state.
        Text("수정", color = blue, style = T.label, modifier = Modifier.clip(r8).clickable(onClick = EditWarehouseCardClick(warehouse, editing)).padding(horizontal = 4.dp, vertical = 6.dp))
        Text(text = "삭제", color = errRaw, style = T.label, modifier = Modifier.clip(r8).clickable(onClick = DeleteWarehouseClick(warehouse, deleting)).padding(horizontal = 8.dp, vertical = 6.dp))
      }
    }
  }
}
