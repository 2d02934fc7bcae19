package com.selvalix.smartaistock.ui.tx

/** 항상 null을 반환하는 `{ null }` 람다. */
internal object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Ignores its argument; every call yields null whatever it receives.
     */
    override fun invoke(item: Any?): Nothing? = null
}
