/*
 * Maps a lazy-list index to the content type of the item at that index.
 */
package com.selvalix.smartaistock.ui.tx

import com.selvalix.smartaistock.data.Item

/** 인덱스의 리스트 항목에 `contentType` 람다를 적용한다. */
internal class ItemsContentTypeLambda(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
