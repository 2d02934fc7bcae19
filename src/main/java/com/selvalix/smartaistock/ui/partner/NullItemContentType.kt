package com.selvalix.smartaistock.ui.partner

/** 어떤 항목에도 null을 돌려주는 기본 람다 */
internal val NullItemContentType: (Any?) -> Nothing? = { null }
