package com.selvalix.smartaistock.ui.warehouse

// Default content type for list items: no specific type.
object WarehouseItemDefaultKey : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
