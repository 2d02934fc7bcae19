package com.selvalix.smartaistock.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvalix.smartaistock.data.PartnerType
import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.aiBg
import com.selvalix.smartaistock.ui.theme.aiText
import com.selvalix.smartaistock.ui.theme.border
import com.selvalix.smartaistock.ui.theme.errText
import com.selvalix.smartaistock.ui.theme.inBg
import com.selvalix.smartaistock.ui.theme.inText
import com.selvalix.smartaistock.ui.theme.muted
import com.selvalix.smartaistock.ui.theme.navy
import com.selvalix.smartaistock.ui.theme.outBg
import com.selvalix.smartaistock.ui.theme.outText
import com.selvalix.smartaistock.ui.theme.r8
import com.selvalix.smartaistock.ui.theme.surface
import com.selvalix.smartaistock.ui.theme.textMain
import com.selvalix.smartaistock.ui.theme.textPlaceholder
import com.selvalix.smartaistock.ui.theme.textSub
import java.text.NumberFormat

/** 수량 표기: 천 단위 구분 (1234 → "1,234"). */
fun formatQty(qty: Int): String = NumberFormat.getIntegerInstance().format(qty)

@Composable
fun IconBtn(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = textMain,
    size: Dp = 40.dp,
    iconSize: Dp = 22.dp,
) {
    Box(modifier.size(size).clip(r8).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription, Modifier.size(iconSize), tint = tint)
    }
}

/** navy 바탕 상단 바 (상태바 아래까지). onBack 이 있으면 왼쪽에 뒤로 버튼. */
@Composable
fun BoxonAppBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().background(navy).statusBarsPadding().height(56.dp).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconBtn(Icons.AutoMirrored.Outlined.ArrowBack, "뒤로", onBack, tint = Color.White)
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), color = Color.White, style = T.appBar)
        actions()
    }
}

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 52.dp,
    enabled: Boolean = true,
    style: TextStyle = T.bodyStrong,
) {
    Button(
        onClick, modifier.fillMaxWidth().height(height), enabled = enabled, shape = r8,
        colors = ButtonDefaults.buttonColors(containerColor = navy, disabledContainerColor = border, disabledContentColor = textSub),
    ) { Text(text, style = style) }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, height: Dp = 52.dp) {
    OutlinedButton(
        onClick, modifier.height(height), shape = r8, border = BorderStroke(1.dp, border),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = navy),
    ) { Text(text, style = T.bodyStrong) }
}

@Composable
fun TextLinkButton(text: String, onClick: () -> Unit) {
    TextButton(onClick) { Text(text, color = navy, style = T.label) }
}

@Composable
fun BoxonTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    codeStyle: Boolean = false,
    error: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value, onValueChange, modifier.fillMaxWidth(),
        textStyle = if (codeStyle) T.monoMd else T.body,
        placeholder = { Text(placeholder, color = textPlaceholder, style = T.body) },
        trailingIcon = trailing, isError = error, visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions, singleLine = singleLine, shape = r8,
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = navy, unfocusedBorderColor = border),
    )
}

@Composable
fun FieldLabel(text: String) = Text(text, color = textMain, style = T.label)

@Composable
fun SectionLabel(text: String) = Text(text, color = textSub, style = T.caption)

@Composable
fun ErrorText(text: String) = Text(text, color = errText, style = T.caption)

@Composable
fun LogoLockup() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(36.dp).background(navy, r8), contentAlignment = Alignment.Center) {
            Text("B", color = Color.White, style = T.appBar)
        }
        Column {
            Text("BOXON", color = navy, style = T.appBar)
            Text("SmartAiStock 재고관리", color = textSub, style = T.caption)
        }
    }
}

/** 가로 세그먼트. 선택 칸의 색은 bgColor/textColor(인덱스) 로 정한다. */
@Composable
fun SegmentToggle(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    bgColor: (Int) -> Color = { surface },
    textColor: (Int) -> Color = { navy },
) {
    Row(Modifier.fillMaxWidth().background(muted, r8).padding(3.dp)) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            Box(
                Modifier.weight(1f).height(38.dp).clip(r8).background(if (on) bgColor(i) else muted)
                    .clickable { onSelect(i) },
                contentAlignment = Alignment.Center,
            ) { Text(label, color = if (on) textColor(i) else textSub, style = if (on) T.bodyStrong else T.body) }
        }
    }
}

@Composable
fun <O> BoxonDropdown(selected: String?, label: String, options: List<O>, titleOf: (O) -> String, onPick: (O) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().height(48.dp).border(1.dp, border, r8).clip(r8)
                .clickable(enabled = options.isNotEmpty()) { open = true }.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(selected ?: label, Modifier.weight(1f), color = if (selected != null) textMain else textPlaceholder, style = T.body)
            Icon(Icons.Outlined.ArrowDropDown, null, tint = textSub)
        }
        DropdownMenu(open, { open = false }) {
            options.forEach { o -> DropdownMenuItem(text = { Text(titleOf(o)) }, onClick = { open = false; onPick(o) }) }
        }
    }
}

@Composable
fun BoxonCard(onClick: (() -> Unit)? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(r8).background(surface).border(1.dp, border, r8)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp),
        content = content,
    )
}

@Composable
fun Badge(text: String, color: Color, bg: Color) {
    Text(text, Modifier.background(bg, r8).padding(horizontal = 8.dp, vertical = 2.dp), color = color, style = T.caption)
}

@Composable
fun PartnerTypeBadge(type: PartnerType) = when (type) {
    PartnerType.IN -> Badge("입고처", inText, inBg)
    PartnerType.OUT -> Badge("출고처", outText, outBg)
    PartnerType.BOTH -> Badge("공통", aiText, aiBg)
}

@Composable
fun BoxonChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        Modifier.clip(r8).background(if (selected) navy else muted).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) Color.White else textSub, style = T.label,
    )
}

@Composable
fun EmptyState(title: String, body: String, actionLabel: String? = null, onAction: () -> Unit = {}) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = textMain, style = T.cardTitle)
        Text(body, color = textSub, style = T.body)
        if (actionLabel != null) SecondaryButton(actionLabel, onAction, height = 44.dp)
    }
}

@Composable
fun BoxonSnackbarHost(host: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(host, modifier) { Snackbar(it, containerColor = navy, contentColor = Color.White, shape = r8) }
}

/** 확인 · 취소 버튼이 있는 대화상자 (편집 폼, 삭제 확인). */
@Composable
fun FormDialog(
    title: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = T.appBar) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
        confirmButton = { TextButton(onConfirm, enabled = confirmEnabled) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("취소") } },
        containerColor = surface,
    )
}

/** 카드 목록 탭: 비었으면 안내, 오른쪽 아래에 추가 버튼. */
@Composable
fun CardListFrame(empty: Boolean, emptyTitle: String, emptyBody: String, addLabel: String, onAdd: () -> Unit, items: LazyListScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        if (empty) EmptyState(emptyTitle, emptyBody)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = items,
        )
        PrimaryButton(addLabel, onAdd, Modifier.align(Alignment.BottomEnd).padding(16.dp).width(140.dp), 48.dp)
    }
}
