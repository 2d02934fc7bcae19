package com.selvalix.smartaistock

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.StockTx
import com.selvalix.smartaistock.data.StockTxLine
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.data.Warehouse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 5 and 6: the stock tab and the in/out list over slips saved through StockRepository. */
abstract class SlipsTest : AppTest() {
    private val main = Warehouse(orgId = 0, name = "본창고")
    private val second = Warehouse(orgId = 0, name = "제2창고")

    /** IN 10 and OUT 3 of 사과 in 본창고 (the OUT one newer), IN 5 of 배 in 제2창고. */
    fun seed() = runBlocking {
        val org = app.session.current()!!.orgId
        val repo = app.repo
        listOf(main, second).forEach { repo.saveWarehouse(it.copy(orgId = org)) }
        val apple = repo.saveItem(Item(orgId = org, barcode = "880001", name = "사과"))
        val pear = repo.saveItem(Item(orgId = org, barcode = "880002", name = "배"))
        fun slip(type: TxType, w: Warehouse, item: Item, qty: Int, memo: String, at: Long) {
            val tx = StockTx(orgId = org, warehouseId = w.id, type = type, memo = memo, txDate = at)
            runBlocking { repo.saveTx(tx, listOf(StockTxLine(txId = tx.id, itemId = item.id, qty = qty))) }
        }
        slip(TxType.IN, main, apple, 10, "사과 입고", 1_000_000L)
        slip(TxType.OUT, main, apple, 3, "사과 출고", 2_000_000L)
        slip(TxType.IN, second, pear, 5, "배 입고", 500_000L)
    }
}

class StockTabTest : SlipsTest() {
    @Test
    fun stockTabShowsInMinusOutPerItemAndWarehouse() {
        signUp()
        waitText("재고가 없습니다")
        click("입고 등록")
        waitText("구분 · 창고")
        rule.onNodeWithContentDescription("뒤로").performClick()
        seed()
        waitText("사과")
        assertTrue(has("7") && has("5") && has("880001 · BOX"))

        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("88000")
        rule.waitUntil(5_000) { has("사과") && has("배") }
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("880002")
        rule.waitUntil(5_000) { !has("사과") }
        assertTrue(has("배"))

        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("")
        click("본창고")
        rule.waitUntil(5_000) { has("사과") && !has("배") }
    }
}

class InOutTabTest : SlipsTest() {
    @Test
    fun inOutTabListsNewestFirstFiltersAndOpensASlip() {
        signUp()
        seed()
        click("입출고")
        waitText("사과 출고")
        val texts = screenTexts()
        assertTrue(texts.indexOf("사과 출고") in 0 until texts.indexOf("사과 입고"))

        click("입고")
        rule.waitUntil(5_000) { !has("사과 출고") }
        assertTrue(has("사과 입고") && has("배 입고"))
        click("제2창고")
        rule.waitUntil(5_000) { !has("사과 입고") }

        click("배 입고")
        waitText("입고 전표")
        waitText("5 BOX")
        assertFalse(has("사과"))
        rule.onNodeWithContentDescription("뒤로").performClick()
        waitText("합계 10")
    }
}
