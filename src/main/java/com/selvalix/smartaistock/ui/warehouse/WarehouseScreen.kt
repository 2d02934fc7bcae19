package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.ui.common.BoxonTextField
import com.selvalix.smartaistock.ui.common.EmptyState
import com.selvalix.smartaistock.ui.common.FieldLabel
import com.selvalix.smartaistock.ui.common.FormDialog
import com.selvalix.smartaistock.ui.common.PrimaryButton
import kotlinx.coroutines.launch

/** 창고 탭: 창고 카드 목록 (품목 수 · 총수량) + 추가 · 수정 · 삭제. */
@Composable
fun WarehouseScreen(companyId: Long, snackHost: SnackbarHostState) {
    val repo = LocalContext.current.appContainer.repo
    val scope = rememberCoroutineScope()
    val list by remember(companyId) { repo.warehouses(companyId) }.collectAsStateWithLifecycle(emptyList())
    val balances = remember(companyId) { repo.balances(companyId, "ALL") }.collectAsStateWithLifecycle(emptyList())
    val editing = remember { mutableStateOf<Warehouse?>(null) }
    val deleting = remember { mutableStateOf<Warehouse?>(null) }

    Box(Modifier.fillMaxSize()) {
        if (list.isEmpty()) EmptyState("등록된 창고가 없습니다", "아래 버튼으로 첫 창고를 추가하세요.")
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(
                list.size,
                key = WarehouseItemKey(list) { it.id },
                contentType = WarehouseItemContentType(list, WarehouseItemDefaultKey),
            ) { i -> WarehouseItemContent(list, balances, editing, deleting).invoke(this, i) }
        }
        PrimaryButton(
            "창고 추가", EditWarehouseClick(Warehouse(orgId = companyId, name = ""), editing),
            Modifier.align(Alignment.BottomEnd).padding(16.dp).width(140.dp), 48.dp,
        )
    }

    editing.value?.let { w ->
        var name by remember(w) { mutableStateOf(w.name) }
        var location by remember(w) { mutableStateOf(w.location) }
        var memo by remember(w) { mutableStateOf(w.memo) }
        FormDialog(
            title = if (w.name.isEmpty()) "창고 추가" else "창고 수정",
            confirmLabel = "저장",
            confirmEnabled = name.isNotBlank(),
            onConfirm = {
                val saved = w.copy(name = name.trim(), location = location.trim(), memo = memo.trim())
                scope.launch { SaveWarehouseAction(repo, saved, editing).invoke(this) }
            },
            onDismiss = { editing.value = null },
        ) {
            FieldLabel("창고명")
            BoxonTextField(name, { name = it }, placeholder = "예: 본사 창고")
            FieldLabel("위치")
            BoxonTextField(location, { location = it })
            FieldLabel("메모")
            BoxonTextField(memo, { memo = it })
        }
    }
    deleting.value?.let { w ->
        FormDialog(
            title = "창고 삭제",
            confirmLabel = "삭제",
            onConfirm = { scope.launch { deleteWarehouseAndNotify(repo, w, snackHost, deleting) } },
            onDismiss = { deleting.value = null },
        ) { Text("'${w.name}' 창고를 삭제할까요?") }
    }
}
