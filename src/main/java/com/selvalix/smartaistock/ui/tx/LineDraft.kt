package com.selvalix.smartaistock.ui.tx

import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.LineSource

// 이 전표의 라인 한 줄 초안
data class LineDraft(
    val item: Item,
    val qty: Int,
    val source: LineSource
)
