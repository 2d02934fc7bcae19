/*
 * Shows one company's transaction slips as a filterable list and offers two buttons that start a
 * new inbound or outbound slip. TxListScreen gets the repo from the app container, collects its
 * warehouse and summary flows with lifecycle awareness, and queries summaries again whenever the
 * company, warehouse filter or type filter changes. Chip taps only write local filter state, which
 * rebuilds the remembered query flow. Card taps pass the slip id to onOpen, and each half of the
 * bottom-right split button calls onNew with IN or OUT, drawn by FabHalf.
 */
package com.selvalix.smartaistock.ui.tx

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.ui.common.BoxonChip
import com.selvalix.smartaistock.ui.common.EmptyState
import com.selvalix.smartaistock.ui.theme.r8
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.border
import com.selvalix.smartaistock.ui.theme.inRaw
import com.selvalix.smartaistock.ui.theme.navy
import com.selvalix.smartaistock.ui.theme.outRaw
import com.selvalix.smartaistock.ui.theme.surface

/**
 * 입출고 목록 화면.
 * - 필터 카드: 타입 칩(전체/입고/출고) + 창고 칩
 * - 전표 카드 LazyColumn
 * - 하단 우측 FAB 반쪽 분할 버튼 (입고/출고)
 */
@Composable
fun TxListScreen(
    companyId: Long,
    onNew: (TxType) -> Unit,
    onOpen: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // The repo is looked up from the context on each composition; only the flows built from it are
    // remembered.
    val repo = ctx.appContainer.repo
    // Remembering the flow keeps collection running across recompositions; a new companyId builds
    // a new flow, and emptyList is shown until the first emission.
    val warehouses by remember(companyId) {
        repo.warehouses(companyId)
    }.collectAsStateWithLifecycle(emptyList())

    // Keyed on companyId too, so another company starts with no warehouse filter.
    var warehouseId by remember(companyId) { mutableStateOf<String?>(null) }
    // This has no key, so the type filter survives a company switch while the warehouse filter
    // resets; null means no type filter.
    var type by remember { mutableStateOf<TxType?>(null) }
    // All three inputs are keys, so changing any filter replaces the flow and restarts collection;
    // null filters are passed to the repo unchanged.
    val list by remember(companyId, warehouseId, type) {
        repo.txSummaries(companyId, warehouseId, type)
    }.collectAsStateWithLifecycle(emptyList())

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // 필터 카드
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(surface)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    BoxonChip("전체", type == null) { type = null }
                    BoxonChip("입고", type == TxType.IN) { type = TxType.IN }
                    BoxonChip("출고", type == TxType.OUT) { type = TxType.OUT }
                }
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Warehouse chips scroll sideways because their count comes from data; a chip
                    // is selected when its id equals warehouseId.
                    BoxonChip("전체 창고", warehouseId == null) { warehouseId = null }
                    warehouses.forEach { w ->
                        BoxonChip(w.name, warehouseId == w.id) { warehouseId = w.id }
                    }
                }
            }
            HorizontalDivider(color = border)

            // The message depends only on the result list, so it also appears when filters match
            // nothing; the LazyColumn below is still composed with zero items.
            if (list.isEmpty()) {
                EmptyState(
                    title = "입출고 이력이 없습니다",
                    body = "아래 입고 · 출고 버튼으로\n첫 전표를 등록하세요.",
                )
            }
            // The 120dp bottom padding lets the last card scroll clear of the 56dp split button
            // and its 16dp outer padding.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Item keys must be unique, and keying by id keeps item state with its slip when
                // the list changes; the value from TxItemContent is invoked with this item scope
                // and index i, and its callback forwards the slip's id to onOpen.
                items(list.size, key = { list[it].id }) { i -> TxItemContent(list) { onOpen(it.id) }.invoke(this, i) }
            }
        }

        // 하단 우측 FAB 반쪽 분할 버튼
        Row(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .shadow(6.dp, r8, ambientColor = navy, spotColor = navy)
                .clip(r8)
                .height(56.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The shadow is applied before the clip so it draws outside the r8 shape, while the
            // clip rounds both halves together.
            FabHalf("입고", Icons.Outlined.ArrowDownward, inRaw) { onNew(TxType.IN) }
            // A 1dp translucent white rule separates the halves and stretches to the row's 56dp
            // height.
            Box(Modifier.width(1.dp).fillMaxHeight().background(Color(0x59FFFFFF)))
            FabHalf("출고", Icons.Outlined.ArrowUpward, outRaw) { onNew(TxType.OUT) }
        }
    }
}

/**
 * Background is set before clickable and padding after it, so the touch area and ripple cover the
 * whole colored half, and the icon has no content description because the label text beside it
 * names the action.
 */
@Composable
private fun FabHalf(label: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .background(color)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
        Text(label, style = T.cardTitle, color = Color.White)
    }
}
