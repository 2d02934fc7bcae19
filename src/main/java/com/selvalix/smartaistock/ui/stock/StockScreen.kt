package com.selvalix.smartaistock.ui.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.ui.common.BoxonCard
import com.selvalix.smartaistock.ui.common.BoxonChip
import com.selvalix.smartaistock.ui.common.BoxonTextField
import com.selvalix.smartaistock.ui.common.EmptyState
import com.selvalix.smartaistock.ui.common.formatQty
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.border
import com.selvalix.smartaistock.ui.theme.surface
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textSub

/** 재고현황: 품목 × 창고별 잔액 (입고 − 출고). 창고 칩 + 품목명/바코드 검색. */
@Composable
fun StockScreen(companyId: Long, onOpenNewTx: () -> Unit) {
    val repo = LocalContext.current.appContainer.repo
    val warehouses by remember(companyId) { repo.warehouses(companyId) }.collectAsStateWithLifecycle(emptyList())
    var warehouseId by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    val balances by remember(companyId, warehouseId) {
        repo.balances(companyId, warehouseId ?: "ALL")
    }.collectAsStateWithLifecycle(emptyList())
    val q = query.trim()
    val rows = if (q.isEmpty()) balances
    else balances.filter { it.itemName.contains(q, ignoreCase = true) || it.barcode?.contains(q) == true }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().background(surface).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BoxonTextField(query, { query = it }, placeholder = "품목명 · 바코드 검색", trailing = { SearchIcon() })
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                BoxonChip("전체 창고", warehouseId == null) { warehouseId = null }
                warehouses.forEach { w -> BoxonChip(w.name, warehouseId == w.id) { warehouseId = w.id } }
            }
        }
        HorizontalDivider(color = border)
        if (rows.isEmpty()) {
            EmptyState(
                title = if (q.isEmpty()) "재고가 없습니다" else "검색 결과가 없습니다",
                body = "입고 전표를 등록하면 재고가 쌓입니다.",
                actionLabel = "입고 등록",
                onAction = onOpenNewTx,
            )
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(rows, key = { "${it.itemId}:${it.warehouseId}" }) { b ->
                BoxonCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(b.itemName, color = textMain, style = T.cardTitle)
                            Text(listOfNotNull(b.barcode, b.unit).joinToString(" · "), color = textSub, style = T.mono)
                            Text(b.warehouseName, color = textSub, style = T.caption)
                        }
                        Text(formatQty(b.qty), color = textMain, style = T.bigNumber)
                    }
                }
            }
        }
    }
}
