package com.selvalix.smartaistock.ui.tx

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.data.Warehouse

/** TxEditFormContent 가 폼 상태를 읽고 쓰는 창구. */
internal fun readType(s: MutableState<TxType>): TxType = s.value
internal fun writeType(s: MutableState<TxType>, v: TxType) { s.value = v }
internal fun writePartner(s: MutableState<Partner?>, v: Partner?) { s.value = v }
internal fun readWarehouse(s: MutableState<Warehouse?>): Warehouse? = s.value
internal fun readWarehouses(s: State<List<Warehouse>>): List<Warehouse> = s.value
internal fun writeWarehouse(s: MutableState<Warehouse?>, v: Warehouse) { s.value = v }
