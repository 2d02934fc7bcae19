/*
 * Renders the type and warehouse controls of a transaction edit form, reading and writing four
 * caller-owned states. Picking segment 0 sets the type to IN and any other index sets OUT, and
 * either pick also clears partnerState; picking a warehouse writes it into warehouseState.
 */
package com.selvalix.smartaistock.ui.tx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.ui.common.BoxonDropdown
import com.selvalix.smartaistock.ui.common.SectionLabel
import com.selvalix.smartaistock.ui.common.SegmentToggle

class TxEditFormContent(private val typeState: MutableState<TxType>, private val partnerState: MutableState<Partner?>, private val warehouseState: MutableState<Warehouse?>, private val warehousesState: State<List<Warehouse>>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SectionLabel("구분 · 창고")
            // Any type other than IN shows as index 1, so the toggle always has exactly one
            // segment selected.
            SegmentToggle(
                listOf("입고", "출고"),
                if (readType(typeState) == TxType.IN) 0 else 1,
                { writeType(typeState, if (it == 0) TxType.IN else TxType.OUT); writePartner(partnerState, null) },
                bgColor = SegmentBgColor, textColor = SegmentTextColor
            )
            // An empty warehouse list switches the label to a hint to register warehouses first;
            // selected is null while warehouseState holds null.
            BoxonDropdown(
                selected = readWarehouse(warehouseState)?.name,
                label = if (readWarehouses(warehousesState).isEmpty()) "창고 없음 · 창고 탭에서 먼저 등록" else "창고 선택",
                options = readWarehouses(warehousesState),
                titleOf = { it.name }, onPick = { writeWarehouse(warehouseState, it) },
            )
        }
    }
}
