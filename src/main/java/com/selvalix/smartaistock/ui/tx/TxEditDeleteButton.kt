/*
 * Shows a white 20 dp delete icon only when txId is non-null. Tapping it deletes nothing: it sets
 * the shared confirmDelete state to true for its owner to act on.
 */
package com.selvalix.smartaistock.ui.tx

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.selvalix.smartaistock.ui.common.IconBtn

class TxEditDeleteButton(private val txId: String?, private val confirmDelete: MutableState<Boolean>) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // With a null txId nothing is emitted, so the row simply has no delete icon.
        if (txId != null) {
            IconBtn(
                icon = Icons.Outlined.DeleteOutline,
                contentDescription = "전표 삭제",
                onClick = { confirmDelete.value = true },
                tint = Color.White,
                size = 20.dp,
            )
        }
    }
}
