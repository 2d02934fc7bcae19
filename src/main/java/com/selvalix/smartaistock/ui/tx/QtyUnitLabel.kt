/*
 * Shows the given unit string as a caption in the secondary text color, wrapped as a composable
 * lambda object.
 */
package com.selvalix.smartaistock.ui.tx

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.selvalix.smartaistock.ui.theme.T
import com.selvalix.smartaistock.ui.theme.textSub

/** 수량 대화상자의 단위 표시. */
internal class QtyUnitLabel(private val unit: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(unit, color = textSub, style = T.caption)
    }
}
