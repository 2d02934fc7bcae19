package com.selvalix.smartaistock.ui.tx

import androidx.compose.ui.graphics.Color

import com.selvalix.smartaistock.ui.theme.inBg
import com.selvalix.smartaistock.ui.theme.outBg

/** 세그먼트 인덱스 0(입고)이면 inBg, 그 외(출고)면 outBg 배경색. */
internal object SegmentBgColor : (Int) -> Color {
    /**
     * Every index other than 0, negatives included, gets outBg.
     */
    override fun invoke(index: Int): Color = if (index == 0) inBg else outBg
}
