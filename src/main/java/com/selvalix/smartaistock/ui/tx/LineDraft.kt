package com.selvalix.smartaistock.ui.tx

import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.LineSource

// 本筆單據的一行草稿
data class LineDraft(
    val item: Item,
    val qty: Int,
    val source: LineSource
)
