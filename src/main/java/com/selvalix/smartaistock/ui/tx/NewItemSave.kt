/*
 * Saves a new item from form state unless its barcode is already registered for the owner, in
 * which case it sets an error and stops.
 */
package com.selvalix.smartaistock.ui.tx

import androidx.compose.runtime.MutableState

import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.StockRepository

/**
 * 신규 품목으로 저장하고 부모에게 전달.
 * 바코드가 이미 등록되어 있으면 오류를 표시하고 저장하지 않는다.
 */
internal suspend fun saveNewItem(
    repo: StockRepository,
    ownerId: Long,
    onCreated: (Item) -> Unit,
    barcodeState: MutableState<String>,
    errState: MutableState<String>,
    nameState: MutableState<String>,
    unitState: MutableState<String>,
) {
    // Blank input becomes null, which skips the duplicate check and saves the item without a
    // barcode.
    val barcode = barcodeState.value.trim().takeIf { code -> code.isNotBlank() }
    if (barcode != null && repo.findItemByBarcode(ownerId, barcode) != null) {
        errState.value = "이미 등록된 바코드입니다."
        return
    }
    // The name is trimmed but the unit is stored as typed.
    val created = repo.saveItem(
        Item(
            orgId = ownerId,
            barcode = barcode,
            name = nameState.value.trim(),
            unit = unitState.value,
        ),
    )
    // The item returned by saveItem, not the one built here, is passed on.
    onCreated(created)
}
