package com.selvalix.smartaistock

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.PartnerType
import com.selvalix.smartaistock.data.StockTx
import com.selvalix.smartaistock.data.StockTxLine
import com.selvalix.smartaistock.data.TxType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 7 (slip editor) and 8 (new item from the editor), from the 입출고 tab. */
// The whole editor fits this window, so controls are clicked by touch (performScrollTo loops here).
@Config(qualifiers = "h1000dp")
class TxEditTest : AppTest() {
    /** Lets the snackbar run out: a test left with one showing keeps the next test's start from ever idling. */
    @After
    fun settle() {
        rule.mainClock.advanceTimeBy(10_000)
        rule.waitForIdle()
    }

    private fun saveButton() = rule.onNodeWithText("저장")
    private fun waitExact(text: String) = rule.waitUntil(10_000) { text in screenTexts() }

    @Test
    fun newInSlipIsListedAndStockedThenReopensAndSavesAChangedQty() {
        home("사과" to "8801", "배" to null)
        newIn()
        assertTrue(rule.onAllNodesWithContentDescription("전표 삭제").fetchSemanticsNodes().isEmpty())
        click("창고 선택"); click("본창고")
        addLine("사과"); addLine("배")
        click("저장")
        waitText("전표를 저장했습니다.")
        waitText("2개 품목 · 합계 2")
        openTab("재고현황"); waitText("사과")
        assertTrue(has("배"))

        openTab("입출고"); click("2개 품목 · 합계 2")
        waitText("사과"); waitText("배")
        assertTrue("본창고" in screenTexts())
        click("사과")
        rule.onNodeWithTag("qty-field").performTextReplacement("7")
        click("확인")
        waitText("7 BOX")
        click("저장")
        waitText("2개 품목 · 합계 8")
        assertEquals(1, rule.onAllNodesWithText("개 품목", substring = true).fetchSemanticsNodes().size)
        openTab("재고현황"); waitExact("7")
    }

    @Test
    fun openedOutSlipLoadsItsHeaderAndDeleteAsksThenRemovesIt() {
        home("사과" to null)
        runBlocking {
            val w = app.repo.warehouses(org).first().first()
            val p = Partner(orgId = org, name = "한빛유통", type = PartnerType.OUT).also { app.repo.savePartner(it) }
            val tx = StockTx(orgId = org, warehouseId = w.id, type = TxType.OUT, partnerId = p.id, partnerName = p.name, memo = "월말 출고")
            app.repo.saveTx(tx, listOf(StockTxLine(txId = tx.id, itemId = app.repo.items(org).first()[0].id, qty = 3)))
        }
        waitText("월말 출고"); click("월말 출고")
        waitText("출고 전표"); waitText("3 BOX")
        assertTrue(screenTexts().containsAll(listOf("한빛유통", "본창고")) && has("월말 출고"))
        rule.onNodeWithContentDescription("전표 삭제").performClick()
        waitText("전표를 삭제할까요?")
        click("삭제")
        waitText("전표를 삭제했습니다.")
        waitText("입출고 이력이 없습니다")
    }

    @Test
    fun backClosesTheOverlaySaveNeedsWarehouseAndLineQtyMustBePositive() {
        home("사과" to null)
        newIn()
        click("품목 추가"); waitText("품목 선택")
        pressBack()
        waitText("입고 전표")
        saveButton().assertIsNotEnabled()
        addLine("사과")
        saveButton().assertIsNotEnabled()
        click("창고 선택"); click("본창고")
        saveButton().assertIsEnabled()
        click("사과")
        for (bad in listOf("0", "")) {
            rule.onNodeWithTag("qty-field").performTextReplacement(bad)
            rule.onNodeWithText("확인").assertIsNotEnabled()
        }
        rule.onNodeWithTag("qty-field").performTextReplacement("12")
        click("취소")
        waitExact("1 BOX")
        rule.onNodeWithTag("line-remove-0").performClick()
        waitText("품목 · 0")
        saveButton().assertIsNotEnabled()
    }

    @Test
    fun partnerChoicesFollowTheTypeAndResetWhenItChanges() {
        home()
        runBlocking {
            listOf("가나입고" to PartnerType.IN, "다라출고" to PartnerType.OUT, "마바공통" to PartnerType.BOTH)
                .forEach { (n, t) -> app.repo.savePartner(Partner(orgId = org, name = n, type = t)) }
        }
        newIn()
        waitText("거래처 선택"); click("거래처 선택")
        waitText("마바공통")
        assertTrue(has("가나입고") && !has("다라출고"))
        click("가나입고")
        waitExact("가나입고")
        click("출고"); waitText("출고 전표")
        waitText("거래처 선택"); click("거래처 선택")
        waitText("다라출고")
        assertTrue(has("마바공통") && !has("가나입고"))
    }

    @Test
    fun newItemWithFreshBarcodeBecomesALineAndAUsedBarcodeIsRefused() {
        home("기존상품" to "8801234")
        newIn()
        click("품목 추가"); waitText("품목 선택")
        click("새 품목 등록"); waitText("품목명")
        rule.onNodeWithTag("new-item-name").performTextInput("신상품")
        rule.onNodeWithTag("new-item-barcode").performTextInput("8801234")
        click("등록")
        waitText("이미 등록된 바코드입니다.")
        assertEquals(1, runBlocking { app.repo.items(org).first().size })
        rule.onNodeWithTag("new-item-barcode").performTextReplacement("8805678")
        assertFalse(has("이미 등록된 바코드입니다."))
        click("등록")
        waitText("품목 · 1")
        assertTrue(has("신상품") && screenTexts().containsAll(listOf("1 BOX", "수동")))
        assertEquals("신상품", runBlocking { app.repo.findItemByBarcode(org, "8805678")?.name })
    }
}
