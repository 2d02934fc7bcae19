package com.selvalix.smartaistock.ui.tx

import com.selvalix.smartaistock.data.Item

/** 인덱스의 리스트 항목에 `key` 람다를 적용해 고유 키를 돌려준다. */
internal class ItemsKeyLambda(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
