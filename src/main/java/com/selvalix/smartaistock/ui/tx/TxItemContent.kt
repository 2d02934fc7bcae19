/*
 * Renders one lazy-list row as a clickable card showing the transaction summary found at that
 * index, and passes that summary to the open callback when tapped.
 */
package com.selvalix.smartaistock.ui.tx

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selvalix.smartaistock.data.TxSummary
import com.selvalix.smartaistock.ui.common.BoxonCard

class TxItemContent(
    private val items: List<TxSummary>,
    private val onOpen: (TxSummary) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tx = items[index]
        // Keyed on onOpen and tx, so recompositions reuse one click lambda until either changes.
        val onClick = remember(onOpen, tx) { { onOpen(tx) } }
        BoxonCard(onClick = onClick) {
            TxSummaryCardContent(tx)
        }
    }
}
