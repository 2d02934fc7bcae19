package com.selvalix.smartaistock.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.selvalix.smartaistock.ui.common.IconBtn

/**
 * API Key 가시성 토글 아이콘 버튼.
 *
 * showKey 값에 따라 Visibility/VisibilityOff 아이콘을 표시하고, 클릭 시 값을 반전.
 */
@Composable
fun ShowKeyToggleIcon(
    showKey: MutableState<Boolean>
) {
    // The icon shows what a click will do: VisibilityOff while the key is visible, Visibility
    // while hidden.
    IconBtn(
        icon = if (showKey.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = "키 표시",
        onClick = { showKey.value = !showKey.value },
        size = 36.dp,
        iconSize = 18.dp
    )
}
