package com.selvalix.smartaistock.ui.warehouse

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.ui.common.BoxonTextField
import com.selvalix.smartaistock.ui.common.CardListFrame
import com.selvalix.smartaistock.ui.common.FieldLabel
import com.selvalix.smartaistock.ui.common.FormDialog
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

    CardListFrame(
        list.isEmpty(), "등록된 창고가 없습니다", "아래 버튼으로 첫 창고를 추가하세요.",
        "창고 추가", EditWarehouseClick(Warehouse(orgId = companyId, name = ""), editing),
    ) {
        items(
            list.size,
            key = WarehouseItemKey(list) { it.id },
            contentType = WarehouseItemContentType(list, WarehouseItemDefaultKey),
        ) { i -> WarehouseItemContent(list, balances, editing, deleting).invoke(this, i) }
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
