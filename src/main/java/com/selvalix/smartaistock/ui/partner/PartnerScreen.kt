package com.selvalix.smartaistock.ui.partner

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
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.PartnerType
import com.selvalix.smartaistock.ui.common.BoxonTextField
import com.selvalix.smartaistock.ui.common.CardListFrame
import com.selvalix.smartaistock.ui.common.FieldLabel
import com.selvalix.smartaistock.ui.common.FormDialog
import com.selvalix.smartaistock.ui.common.SegmentToggle
import kotlinx.coroutines.launch

private val typeOptions = listOf(PartnerType.IN, PartnerType.OUT, PartnerType.BOTH)

/** 업체 탭: 업체 카드 목록 (유형 배지) + 추가 · 수정 · 삭제. */
@Composable
fun PartnerScreen(companyId: Long) {
    val repo = LocalContext.current.appContainer.repo
    val scope = rememberCoroutineScope()
    val list by remember(companyId) { repo.partners(companyId) }.collectAsStateWithLifecycle(emptyList())
    val editing = remember { mutableStateOf<Partner?>(null) }
    val deleting = remember { mutableStateOf<Partner?>(null) }

    CardListFrame(
        list.isEmpty(), "등록된 업체가 없습니다", "아래 버튼으로 입고처 · 출고처를 추가하세요.",
        "업체 추가", EditPartnerAction(Partner(orgId = companyId, name = ""), editing),
    ) {
        items(
            list.size,
            key = ItemKeyAt({ (it as Partner).id }, list),
            contentType = ItemContentTypeAt(NullItemContentType, list),
        ) { i -> PartnerListItem(i, list, editing, deleting) }
    }

    editing.value?.let { p ->
        var name by remember(p) { mutableStateOf(p.name) }
        var type by remember(p) { mutableStateOf(p.type) }
        var phone by remember(p) { mutableStateOf(p.phone) }
        var memo by remember(p) { mutableStateOf(p.memo) }
        FormDialog(
            title = if (p.name.isEmpty()) "업체 추가" else "업체 수정",
            confirmLabel = "저장",
            confirmEnabled = name.isNotBlank(),
            onConfirm = {
                val saved = p.copy(name = name.trim(), type = type, phone = phone.trim(), memo = memo.trim())
                scope.launch { saveEditedPartner(repo, saved, editing) }
            },
            onDismiss = { editing.value = null },
        ) {
            FieldLabel("업체명")
            BoxonTextField(name, { name = it })
            FieldLabel("유형")
            SegmentToggle(listOf("입고처", "출고처", "공통"), typeOptions.indexOf(type), { type = typeOptions[it] })
            FieldLabel("전화")
            BoxonTextField(phone, { phone = it })
            FieldLabel("메모")
            BoxonTextField(memo, { memo = it })
        }
    }
    deleting.value?.let { p ->
        FormDialog(
            title = "업체 삭제",
            confirmLabel = "삭제",
            onConfirm = { scope.launch { deletePartnerAndClear(repo, p, deleting) } },
            onDismiss = { deleting.value = null },
        ) { Text("'${p.name}' 업체를 삭제할까요?") }
    }
}
