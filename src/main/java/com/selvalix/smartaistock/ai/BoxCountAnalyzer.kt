/*
 * Counts stock boxes in a photo through the Claude messages API. analyze reads the current key
 * from SessionStore, shrinks and encodes the bitmap with encodeJpeg, sends it with the fixed
 * system prompt and a user prompt, and passes the joined reply text to parse. Every failure, from
 * a blank key to a network error or bad JSON, comes back as AiResult.Fail rather than as a thrown
 * exception.
 */
package com.selvalix.smartaistock.ai

import android.graphics.Bitmap
import android.util.Base64
import com.anthropic.client.okhttp.AnthropicOkHttpClient
import com.anthropic.errors.AnthropicServiceException
import com.anthropic.models.messages.Base64ImageSource
import com.anthropic.models.messages.ContentBlockParam
import com.anthropic.models.messages.ImageBlockParam
import com.anthropic.models.messages.MessageCreateParams
import com.anthropic.models.messages.OutputConfig
import com.anthropic.models.messages.TextBlockParam
import com.selvalix.smartaistock.data.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Claude Opus 5 비전으로 사진 속 재고 박스를 세어 구조화된 JSON 으로 받는다.
 * 시스템 프롬프트 + JSON 파싱 방식을 사용한다.
 */
class BoxCountAnalyzer(private val session: SessionStore) {

    /**
     * Pins the reply to one JSON object with total, groups and note, which is the shape parse
     * reads.
     */
    private val systemPrompt = """
        당신은 물류 창고의 입출고 검수 보조 AI입니다. 사용자가 보낸 사진에서 재고 박스(상자, 팔레트 위 포장 단위)를 세어 주세요.
        규칙:
        - 겹쳐 쌓여 일부만 보이는 박스도 가시 단서(모서리, 테이프 선, 라벨)를 근거로 셉니다.
        - 종류/크기가 다른 박스는 그룹으로 나누어 각각 셉니다. 구분이 어려우면 그룹 1개로 처리합니다.
        - 확신이 낮으면 note 에 "가림/흐림 등으로 ±N 오차 가능" 처럼 이유를 적습니다.
        - 라벨에 품목명이나 수량이 인쇄되어 있으면 label 에 반영합니다.
        반드시 아래 JSON 하나만 출력하고 다른 텍스트는 쓰지 마세요:
        {"total": <정수>, "groups": [{"label": "<그룹 설명>", "count": <정수>}], "note": "<한 줄 비고>"}
    """.trimIndent()

    /**
     * Runs on Dispatchers.IO so JPEG compression and the blocking SDK call stay off the main
     * thread; a non-blank hint is added to the user prompt as the item name.
     */
    suspend fun analyze(bitmap: Bitmap, hint: String = ""): AiResult = withContext(Dispatchers.IO) {
        val apiKey = session.currentApiKey()
        // A blank key returns before any encoding or network work.
        if (apiKey.isBlank()) return@withContext AiResult.Fail("설정에서 Claude API 키를 먼저 입력하세요")

        val base64 = encodeJpeg(bitmap)
        val userPrompt = buildString {
            append("이 사진의 재고 박스 개수를 세어 JSON 으로 답해 주세요.")
            if (hint.isNotBlank()) append(" 참고: 품목 = $hint")
        }
        val params = MessageCreateParams.builder()
            .model("claude-opus-5")
            .maxTokens(2048L)
            .outputConfig(OutputConfig.builder().effort(OutputConfig.Effort.MEDIUM).build())
            .system(systemPrompt)
            .addUserMessageOfContentBlockParams(
                listOf(
                    ContentBlockParam.ofImage(
                        ImageBlockParam.builder()
                            .source(
                                Base64ImageSource.builder()
                                    .mediaType(Base64ImageSource.MediaType.IMAGE_JPEG)
                                    .data(base64)
                                    .build(),
                            ).build(),
                    ),
                    ContentBlockParam.ofText(TextBlockParam.builder().text(userPrompt).build()),
                ),
            ).build()
        try {
            // A client is built per call, so a key changed in settings applies to the next
            // analysis. fromEnv() takes the SDK's own settings (e.g. anthropic.baseUrl) first.
            val client = AnthropicOkHttpClient.builder().fromEnv().apiKey(apiKey).build()
            // Closed after the call, so its connection pool and threads do not pile up.
            val message = try { client.messages().create(params) } finally { client.close() }
            // A refused request ends with a fixed Fail message instead of sending empty or
            // non-JSON text to parse.
            if (message.stopReason().map { it.toString() }.orElse("") == "refusal") {
                return@withContext AiResult.Fail("모델이 이 사진 분석을 거절했습니다")
            }
            // Only text blocks are kept, joined by newlines, so parse searches for JSON across all
            // of them.
            val text = message.content().mapNotNull { it.text().map { t -> t.text() }.orElse(null) }
                .joinToString("\n")
            parse(text)
        } catch (e: AnthropicServiceException) {
            // Service errors report the HTTP status code, and fall back to the error type when the
            // exception has no message.
            AiResult.Fail("Claude API 오류(${e.statusCode()}): ${e.message ?: e.errorType().map { it.toString() }.orElse("unknown")}")
        } catch (e: Exception) {
            AiResult.Fail("분석 실패: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    private fun encodeJpeg(src: Bitmap): String {
        // 긴 변이 1280px 를 넘지 않게 다운스케일
        val maxEdge = 1280
        // Caps the longer edge at 1280 and never enlarges: a 4000x3000 photo gives 0.32 and
        // becomes 1280x960, while 800x600 gives 1 and is sent unchanged.
        val scale = minOf(1f, maxEdge / maxOf(src.width, src.height).toFloat())
        val bmp = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                src,
                (src.width * scale).toInt(),
                (src.height * scale).toInt(),
                true,
            )
        } else src
        val baos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    private fun parse(raw: String): AiResult {
        // 모델이 코드펜스(```json)를 붙여도 첫 { ... 마지막 } 만 뽑아 파싱
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        // A reply with no brace pair, such as a plain sentence, fails here and carries the raw
        // text in the message.
        if (start < 0 || end <= start) return AiResult.Fail("응답 형식 오류: $raw")
        return try {
            val obj = JSONObject(raw.substring(start, end + 1))
            val groups = obj.optJSONArray("groups")?.let { arr ->
                (0 until arr.length()).map { i ->
                    val g = arr.getJSONObject(i)
                    // A group without a label gets the default "박스", and one without a count gets
                    // 0.
                    BoxGroup(g.optString("label", "박스"), g.optInt("count", 0))
                }
            } ?: emptyList()
            // Without total, the group counts are summed, so groups of 3 and 5 give 8; a total
            // that is not a number throws and is caught below.
            val total = if (obj.has("total")) obj.getInt("total") else groups.sumOf { it.count }
            AiResult.Ok(BoxCountResult(total, groups, obj.optString("note", "")))
        } catch (e: Exception) {
            AiResult.Fail("응답 파싱 실패: ${e.message}")
        }
    }
}
