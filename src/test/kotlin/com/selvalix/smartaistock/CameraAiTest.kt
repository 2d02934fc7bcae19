package com.selvalix.smartaistock

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.selvalix.smartaistock.ai.AiResult
import com.selvalix.smartaistock.ai.BoxCountResult
import com.selvalix.smartaistock.ai.BoxGroup
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf

/** Job 10 (AI photo count) from the slip editor, and the analyzer's reply rules. */
// The whole editor fits this window, so controls are clicked by touch (performScrollTo loops here).
@Config(qualifiers = "h1000dp")
class CameraAiTest : AppTest() {
    @get:Rule val tmp = TemporaryFolder()

    // The analyzer reads the key from DataStore inside withContext(Dispatchers.IO): see AppTest.effectContext.
    override val effectContext: CoroutineContext get() = EmptyCoroutineContext

    /** Camera allowed; the camera stand-in's picture: four dark boxes on white. */
    @Before
    fun camera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            val dark = Paint().apply { color = Color.rgb(40, 30, 20) }
            repeat(4) { i -> drawRect(20f + i * 95f, 100f, 90f + i * 95f, 200f, dark) }
        }
        val file = tmp.newFile("boxes.jpg")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        System.setProperty("camera.stub.image", file.path)
    }

    /** The shutter: the capture screen's only clickable node without text (× has text). */
    private fun shoot() {
        val shutter = hasClickAction() and !hasText("", substring = true)
        rule.waitUntil(5_000) { rule.onAllNodes(shutter).fetchSemanticsNodes().size == 1 }
        rule.onNode(shutter).performClick()
    }

    @Test
    fun photoOfFourBoxesSetsTheTargetLineQtyToFour() {
        home("사과" to null)
        runBlocking { app.session.setApiKey("sk-test") }
        newIn()
        addLine("사과")
        rule.onNodeWithTag("line-photo-0").performClick()
        shoot()
        waitText("AI 수량 결과")
        assertTrue("4" in screenTexts() && has("사과 박스"))
        click("적용")
        waitText("4 BOX")
        assertTrue("AI" in screenTexts())
    }

    @Test
    fun untargetedPhotoNeedsAKeyThenAddsAnAiLineThroughThePicker() {
        home("배" to null)
        newIn()
        click("AI 사진 수량")
        shoot()
        waitText("설정에서 Claude API 키를 먼저 입력하세요")
        runBlocking { app.session.setApiKey("sk-test") }
        click("AI 사진 수량")
        shoot()
        waitText("AI 수량 결과")
        click("적용")
        waitText("품목 선택")
        click("배")
        waitText("4 BOX")
        assertTrue("AI" in screenTexts())
        assertFalse(has("설정에서 Claude API 키"))
    }

    @Test
    fun analyzerTakesFencedJsonSumsGroupsWithoutTotalAndFailsWithoutJson() {
        val replies = ArrayDeque(listOf(
            "결과입니다.\n```json\n{\"total\": 5, \"groups\": [{\"label\": \"큰 박스\", \"count\": 5}], \"note\": \"선명\"}\n```",
            "{\"groups\": [{\"label\": \"A\", \"count\": 3}, {\"label\": \"B\", \"count\": 4}], \"note\": \"\"}",
            "박스를 찾지 못했습니다.",
        ))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/messages") { ex ->
            ex.requestBody.readBytes()
            val text = JSONObject().put("type", "text").put("text", replies.removeFirst())
            val body = JSONObject().put("id", "msg_test").put("type", "message").put("role", "assistant")
                .put("model", "claude-opus-5").put("content", JSONArray().put(text))
                .put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL)
                .put("usage", JSONObject().put("input_tokens", 1).put("output_tokens", 1))
                .toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val saved = System.getProperty("anthropic.baseUrl")
        System.setProperty("anthropic.baseUrl", "http://127.0.0.1:${server.address.port}")
        try {
            runBlocking { app.session.setApiKey("sk-test") }
            val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
            val r = List(3) { runBlocking { app.analyzer.analyze(photo) } }
            assertEquals(AiResult.Ok(BoxCountResult(5, listOf(BoxGroup("큰 박스", 5)), "선명")), r[0])
            assertEquals(7, (r[1] as AiResult.Ok).result.total)
            assertTrue(r[2] is AiResult.Fail)
        } finally {
            if (saved == null) System.clearProperty("anthropic.baseUrl") else System.setProperty("anthropic.baseUrl", saved)
            server.stop(0)
        }
    }
}

/**
 * Job 9: the barcode scanner from the slip editor. Under EmptyCoroutineContext the UI's coroutines
 * resume on Room's threads and may recompose there, so this class keeps AppTest's TestDispatcher.
 */
@Config(qualifiers = "h1000dp")
class ScannerTest : AppTest() {
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun camera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /** The camera stand-in's picture becomes an EAN-13 barcode of [code], drawn by ZXing. */
    private fun showBarcode(code: String) {
        val m = MultiFormatWriter().encode(code, BarcodeFormat.EAN_13, 400, 200)
        val bmp = Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until m.width) for (y in 0 until m.height) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val file = tmp.newFile("$code.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("camera.stub.image", file.path)
    }

    @Test
    fun scannedKnownCodeAddsItsLineAndUnknownCodeIsRegisteredFromTheSheet() {
        home("사과" to "8801234567893")
        newIn()
        showBarcode("8801234567893")
        click("바코드 스캔")
        waitText("인식 완료")
        assertTrue(has("사과"))
        click("×")
        waitText("입고 전표")
        assertTrue(has("사과") && has("바코드"))

        showBarcode("8807654321015")
        click("바코드 스캔")
        waitText("등록되지 않은 바코드입니다")
        click("새 품목 등록")
        waitText("품목명")
        assertTrue(has("8807654321015"))
        rule.onNodeWithTag("new-item-name").performTextInput("배")
        click("등록")
        waitText("입고 전표")
        assertTrue(has("배"))
    }
}
