package com.selvalix.smartaistock

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.PartnerType
import com.selvalix.smartaistock.data.StockTx
import com.selvalix.smartaistock.data.StockTxLine
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.data.Warehouse
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Fills the open dialog's text fields in order and saves it. */
private fun AppTest.fillDialog(vararg values: String) {
    values.forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
    click("저장")
    rule.waitUntil(10_000) { !has("메모") }
}

/** Answers the open confirm dialog (its button comes after the cards' own 삭제). */
private fun AppTest.confirmDelete() = rule.onAllNodesWithText("삭제").onLast().performClick()

/** Job 11: warehouses are added, edited, and deleted only while they have no slips. */
class WarehouseTabTest : AppTest() {
    @Test
    fun addEditAndDeleteWarehouses() {
        signUp()
        val org = runBlocking { app.session.current()!!.orgId }
        click("창고")
        click("창고 추가")
        fillDialog("A창고", "서울 성수동", "")
        waitText("서울 성수동")
        click("A창고")
        waitText("창고 수정")
        fillDialog("B창고", "부산", "냉장")
        waitText("부산 · 냉장")
        assertTrue(has("B창고") && !has("A창고") && has("0품목"))

        val used = runBlocking { app.repo.warehouses(org).first().single() }
        runBlocking {
            val item = app.repo.saveItem(Item(orgId = org, name = "사과"))
            val tx = StockTx(orgId = org, warehouseId = used.id, type = TxType.IN)
            app.repo.saveTx(tx, listOf(StockTxLine(txId = tx.id, itemId = item.id, qty = 4)))
            app.repo.saveWarehouse(Warehouse(orgId = org, name = "C창고"))
        }
        waitText("1품목 · 4")
        rule.onAllNodesWithText("삭제")[0].performClick()
        confirmDelete()
        waitText("입출고 이력이 있는 창고는 삭제할 수 없습니다. 이력을 먼저 정리하세요.")
        assertTrue(has("B창고"))

        rule.onAllNodesWithText("삭제")[1].performClick()
        waitText("'C창고' 창고를 삭제할까요?")
        confirmDelete()
        rule.waitUntil(5_000) { !has("C창고") }
        assertEquals(listOf("B창고"), runBlocking { app.repo.warehouses(org).first().map { it.name } })
    }
}

/** Job 12: a partner added as 출고처 shows its badge, serves OUT slips only, and is deleted. */
class PartnerTabTest : AppTest() {
    @Test
    fun addOutPartnerThenDeleteIt() {
        signUp()
        val org = runBlocking { app.session.current()!!.orgId }
        click("업체")
        click("업체 추가")
        click("출고처")
        fillDialog("한빛유통", "010-1234-5678", "")
        waitText("010-1234-5678")
        assertTrue(has("출고처") && has("한빛유통"))
        runBlocking {
            assertEquals(listOf("한빛유통"), app.repo.partnersFor(org, TxType.OUT).first().map { it.name })
            assertEquals(emptyList<String>(), app.repo.partnersFor(org, TxType.IN).first().map { it.name })
            assertEquals(PartnerType.OUT, app.repo.partners(org).first().single().type)
        }
        click("삭제")
        waitText("'한빛유통' 업체를 삭제할까요?")
        confirmDelete()
        rule.waitUntil(5_000) { !has("한빛유통") }
    }
}
