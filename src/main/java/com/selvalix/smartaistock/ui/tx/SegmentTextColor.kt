package com.selvalix.smartaistock.ui.tx

import androidx.compose.ui.graphics.Color

import com.selvalix.smartaistock.ui.theme.inText
import com.selvalix.smartaistock.ui.theme.outText

/** 세그먼트 인덱스 0(입고)이면 inText, 그 외(출고)면 outText 글자색. */
internal object SegmentTextColor : (Int) -> Color {
    /**
     * Every index except 0 gets outText, matching SegmentBgColor.
     */
    override fun invoke(index: Int): Color = if (index == 0) inText else outText
}
