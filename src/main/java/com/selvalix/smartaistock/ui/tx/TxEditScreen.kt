package com.selvalix.smartaistock.ui.tx

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvalix.smartaistock.ai.AiResult
import com.selvalix.smartaistock.appContainer
import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.LineSource
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.StockTx
import com.selvalix.smartaistock.data.StockTxLine
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.data.newId
import com.selvalix.smartaistock.scan.BarcodeScannerScreen
import com.selvalix.smartaistock.scan.PhotoCaptureScreen
import com.selvalix.smartaistock.ui.common.Badge
import com.selvalix.smartaistock.ui.common.BoxonAppBar
import com.selvalix.smartaistock.ui.common.BoxonCard
import com.selvalix.smartaistock.ui.common.BoxonDropdown
import com.selvalix.smartaistock.ui.common.BoxonTextField
import com.selvalix.smartaistock.ui.common.EmptyState
import com.selvalix.smartaistock.ui.common.ErrorText
import com.selvalix.smartaistock.ui.common.FieldLabel
import com.selvalix.smartaistock.ui.common.FormDialog
import com.selvalix.smartaistock.ui.common.IconBtn
import com.selvalix.smartaistock.ui.common.PrimaryButton
import com.selvalix.smartaistock.ui.common.SecondaryButton
import com.selvalix.smartaistock.ui.common.SectionLabel
import com.selvalix.smartaistock.ui.common.formatQty
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.aiBg
import com.selvalix.smartaistock.ui.theme.aiText
import com.selvalix.smartaistock.ui.theme.bg
import com.selvalix.smartaistock.ui.theme.muted
import com.selvalix.smartaistock.ui.theme.outBg
import com.selvalix.smartaistock.ui.theme.outText
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textSub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 입출고 전표 편집 화면 (신규 / 기존 전표).
 * 보조 화면(품목 선택, 신규 품목, 스캔, 촬영, AI 분석)은 overlay 하나로 한 번에 하나만 띄운다.
 */
@Composable
fun TxEditScreen(orgId: Long, txLocalId: String?, initialType: TxType, onClose: (String?) -> Unit) {
    val app = LocalContext.current.appContainer
    val repo = app.repo
    val scope = rememberCoroutineScope()

    val typeState = remember { mutableStateOf(initialType) }
    val partnerState = remember { mutableStateOf<Partner?>(null) }
    val warehouseState = remember { mutableStateOf<Warehouse?>(null) }
    val warehousesState = remember(orgId) { repo.warehouses(orgId) }.collectAsStateWithLifecycle(emptyList())
    // 거래처 목록은 구분(입고/출고)에 따라 다시 조회한다.
    val partners by remember(typeState.value) { repo.partnersFor(orgId, typeState.value) }
        .collectAsStateWithLifecycle(emptyList())
    val allItems by remember(orgId) { repo.items(orgId) }.collectAsStateWithLifecycle(emptyList())
    var memo by remember { mutableStateOf("") }
    val lines = remember { mutableStateListOf<LineDraft>() }
    // 불러온 전표: 저장할 때 id, txDate, createdByName 을 그대로 쓴다.
    var loaded by remember { mutableStateOf<StockTx?>(null) }
    var overlay by remember { mutableStateOf<Overlay>(Overlay.None) }
    val confirmDelete = remember { mutableStateOf(false) }
    var aiError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(txLocalId) {
        val tx = txLocalId?.let { repo.loadTx(it) } ?: return@LaunchedEffect
        typeState.value = tx.type
        memo = tx.memo
        warehouseState.value = repo.warehouses(orgId).first().firstOrNull { it.id == tx.warehouseId }
        partnerState.value = tx.partnerId?.let { Partner(id = it, orgId = orgId, name = tx.partnerName) }
        lines += repo.loadLines(tx.id).map {
            LineDraft(Item(id = it.itemId, orgId = orgId, barcode = it.barcode, name = it.itemName, unit = it.unit), it.qty, it.source)
        }
        loaded = tx
    }

    // 열린 보조 화면이 있으면 뒤로가기는 그것부터 닫는다.
    BackHandler(enabled = overlay != Overlay.None) { overlay = Overlay.None }

    fun save() {
        val w = warehouseState.value ?: return
        val p = partnerState.value
        val tx = StockTx(
            id = loaded?.id ?: newId(), orgId = orgId, warehouseId = w.id, type = typeState.value,
            partnerId = p?.id, partnerName = p?.name ?: "", txDate = loaded?.txDate ?: System.currentTimeMillis(),
            memo = memo.trim(), createdByName = loaded?.createdByName,
        )
        saving = true
        scope.launch {
            repo.saveTx(tx, lines.mapIndexed { i, l ->
                StockTxLine(txId = tx.id, itemId = l.item.id, qty = l.qty, source = l.source, seq = i)
            })
            onClose("전표를 저장했습니다.")
        }
    }

    when (val o = overlay) {
        Overlay.None, is Overlay.EditQty -> Column(Modifier.fillMaxSize().background(bg)) {
            BoxonAppBar(if (typeState.value == TxType.IN) "입고 전표" else "출고 전표", onBack = { onClose(null) }) {
                TxEditDeleteButton(txLocalId, confirmDelete).invoke(this)
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column { TxEditFormContent(typeState, partnerState, warehouseState, warehousesState).invoke(this) }
                SectionLabel("거래처")
                BoxonDropdown(
                    selected = partnerState.value?.name,
                    label = if (partners.isEmpty()) "거래처 없음 · 업체 탭에서 등록" else "거래처 선택",
                    options = partners, titleOf = { it.name }, onPick = { partnerState.value = it },
                )
                SectionLabel("메모")
                BoxonTextField(memo, { memo = it }, Modifier.testTag("memo-field"), singleLine = false)
                SectionLabel("품목 · ${lines.size}")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton("품목 추가", { overlay = Overlay.Picker(1, LineSource.MANUAL) }, Modifier.weight(1f), 44.dp)
                    SecondaryButton("바코드 스캔", { overlay = Overlay.Scan }, Modifier.weight(1f), 44.dp)
                }
                SecondaryButton("AI 사진 수량", { aiError = null; overlay = Overlay.Photo(null) }, Modifier.fillMaxWidth(), 44.dp)
                aiError?.let { ErrorText(it) }
                lines.forEachIndexed { i, l ->
                    BoxonCard(onClick = { overlay = Overlay.EditQty(i) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(l.item.name, color = textMain, style = T.cardTitle)
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("${formatQty(l.qty)} ${l.item.unit}", color = textMain, style = T.body)
                                    SourceBadge(l.source)
                                }
                            }
                            IconBtn(Icons.Outlined.PhotoCamera, "사진으로 수량 세기",
                                { aiError = null; overlay = Overlay.Photo(i) }, Modifier.testTag("line-photo-$i"), tint = textSub)
                            IconBtn(Icons.Outlined.Close, "라인 삭제", { lines.removeAt(i) }, Modifier.testTag("line-remove-$i"), tint = textSub)
                        }
                    }
                }
            }
            PrimaryButton(
                "저장", ::save, Modifier.padding(16.dp),
                enabled = !saving && warehouseState.value != null && lines.isNotEmpty(),
            )
            if (o is Overlay.EditQty) lines.getOrNull(o.index)?.let { line -> QtyDialog(line, { overlay = Overlay.None }) { q -> lines[o.index] = line.copy(qty = q) } }
        }

        is Overlay.Picker -> OverlayPage("품목 선택", { overlay = Overlay.None }) {
            PrimaryButton("새 품목 등록", { overlay = Overlay.NewItem(null, o.presetQty, o.source) }, Modifier.padding(16.dp), 44.dp)
            if (allItems.isEmpty()) EmptyState("등록된 품목이 없습니다", "새 품목 등록으로 추가하세요.")
            val list = allItems
            val onPick: (Item) -> Unit = { item -> lines += LineDraft(item, o.presetQty, o.source); overlay = Overlay.None }
            LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                items(list.size, key = ItemsKeyLambda({ it.id }, list), contentType = ItemsContentTypeLambda(NullItemLambda, list)) { i ->
                    ItemPickerRowContent(list, onPick).invoke(this, i)
                }
            }
        }

        is Overlay.NewItem -> {
            val nameState = remember(o) { mutableStateOf("") }
            val unitState = remember(o) { mutableStateOf("BOX") }
            val barcodeState = remember(o) { mutableStateOf(o.barcode ?: "") }
            val errState = remember(o) { mutableStateOf("") }
            OverlayPage("새 품목 등록", { overlay = Overlay.None }) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FieldLabel("품목명")
                    BoxonTextField(nameState.value, { nameState.value = it }, Modifier.testTag("new-item-name"))
                    FieldLabel("단위")
                    BoxonTextField(unitState.value, { unitState.value = it }, Modifier.testTag("new-item-unit"))
                    FieldLabel("바코드")
                    BoxonTextField(
                        barcodeState.value, { barcodeState.value = it; errState.value = "" },
                        Modifier.testTag("new-item-barcode"), placeholder = "선택 입력", codeStyle = true,
                    )
                    if (errState.value.isNotEmpty()) ErrorText(errState.value)
                    PrimaryButton(
                        "등록",
                        {
                            scope.launch {
                                saveNewItem(repo, orgId, { item ->
                                    lines += LineDraft(item, o.presetQty, o.source)
                                    overlay = Overlay.None
                                }, barcodeState, errState, nameState, unitState)
                            }
                        },
                        enabled = nameState.value.isNotBlank() && unitState.value.isNotBlank(),
                    )
                }
            }
        }

        Overlay.Scan -> BarcodeScannerScreen(
            resolve = { code ->
                repo.findItemByBarcode(orgId, code)?.let { lines += LineDraft(it, 1, LineSource.BARCODE); it.name }
            },
            onRegisterUnknown = { code -> overlay = Overlay.NewItem(code, 1, LineSource.BARCODE) },
            onClose = { overlay = Overlay.None },
        )

        is Overlay.Photo -> PhotoCaptureScreen(
            onCaptured = { bmp -> overlay = Overlay.Analyzing(o.targetIndex, bmp) },
            onClose = { overlay = Overlay.None },
        )

        is Overlay.Analyzing -> {
            LaunchedEffect(o) {
                val hint = o.targetIndex?.let { lines.getOrNull(it)?.item?.name } ?: ""
                when (val r = app.analyzer.analyze(o.bitmap, hint = hint)) {
                    is AiResult.Ok -> overlay = Overlay.AiDone(o.targetIndex, o.bitmap, r.result)
                    // 실패 메시지는 편집 화면의 AI 버튼 아래에 남긴다.
                    is AiResult.Fail -> { aiError = r.message; overlay = Overlay.None }
                }
            }
            OverlayPage("AI 수량 분석", { overlay = Overlay.None }) {
                Column(
                    Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Text("사진을 분석하고 있습니다…", color = textSub, style = T.body)
                }
            }
        }

        is Overlay.AiDone -> OverlayPage("AI 수량 결과", { overlay = Overlay.None }) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                SectionLabel("총 수량")
                Text(formatQty(o.result.total), color = aiText, style = T.bigNumber)
                o.result.groups.forEach { g -> Text("${g.label} · ${formatQty(g.count)}", color = textMain, style = T.body) }
                if (o.result.note.isNotBlank()) Text(o.result.note, color = textSub, style = T.caption)
                PrimaryButton(
                    "적용",
                    {
                        val t = o.targetIndex
                        if (t != null && t in lines.indices) {
                            lines[t] = lines[t].copy(qty = o.result.total, source = LineSource.AI)
                            overlay = Overlay.None
                        } else {
                            overlay = Overlay.Picker(o.result.total, LineSource.AI)
                        }
                    },
                    enabled = o.result.total > 0,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton("다시 촬영", { overlay = Overlay.Photo(o.targetIndex) }, Modifier.weight(1f))
                    SecondaryButton("취소", { overlay = Overlay.None }, Modifier.weight(1f))
                }
            }
        }
    }

    if (confirmDelete.value && txLocalId != null) {
        FormDialog(
            title = "전표를 삭제할까요?",
            confirmLabel = "삭제",
            onConfirm = {
                confirmDelete.value = false
                scope.launch { DeleteTxAction(repo, txLocalId, onClose).run() }
            },
            onDismiss = { confirmDelete.value = false },
        ) {}
    }
}

/** 보조 화면 틀: 상단 바(뒤로 = 닫기) + 내용. */
@Composable
private fun OverlayPage(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(bg)) {
        BoxonAppBar(title, onBack = onClose)
        content()
    }
}

@Composable
private fun SourceBadge(source: LineSource) = when (source) {
    LineSource.MANUAL -> Badge("수동", textSub, muted)
    LineSource.BARCODE -> Badge("바코드", outText, outBg)
    LineSource.AI -> Badge("AI", aiText, aiBg)
}

/** 라인 수량 대화상자: 0 보다 큰 숫자만 확인할 수 있다. */
@Composable
private fun QtyDialog(line: LineDraft, onDismiss: () -> Unit, onSet: (Int) -> Unit) {
    var text by remember(line) { mutableStateOf(line.qty.toString()) }
    val qty = text.toIntOrNull()
    FormDialog(
        title = line.item.name,
        confirmLabel = "확인",
        onConfirm = { onSet(qty ?: 0); onDismiss() },
        onDismiss = onDismiss,
        confirmEnabled = qty != null && qty > 0,
    ) {
        BoxonTextField(
            text, { v -> text = v.filter { it.isDigit() } }, Modifier.testTag("qty-field"),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailing = { QtyUnitLabel(line.item.unit).invoke() },
        )
    }
}
