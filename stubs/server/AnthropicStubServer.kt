// Stand-in for the Anthropic Messages API, whose vision model cannot be had here: a plain server on
// 127.0.0.1 that answers POST /v1/messages in the API's JSON shape. It counts the dark regions on a
// light background in the sent JPEG and replies with the JSON the analyzer's system prompt asks for.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** Messages API 대역. 사진 속 어두운 덩어리 수를 세어 박스 수로 답한다. */
class AnthropicStubServer private constructor(port: Int) {
    private class ApiError(val code: Int, val type: String, message: String) : Exception(message)

    private val server = serveJson(port) { ex, body ->
        try {
            200 to answer(ex, body)
        } catch (e: ApiError) {
            e.code to error(e.type, e.message)
        } catch (e: Exception) {
            400 to error("invalid_request_error", "Invalid request: ${e.message}")
        }
    }
    val port: Int get() = server.address.port

    fun stop() = server.shutDown()

    private fun error(type: String, message: String?) =
        JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message))

    private fun answer(ex: HttpExchange, body: String): JSONObject {
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/v1/messages") throw ApiError(404, "not_found_error", "Not found")
        // The Java SDK sends its key as "Authorization: Bearer …"; other clients send x-api-key.
        val key = ex.requestHeaders.getFirst("x-api-key") ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (key.isNullOrBlank()) throw ApiError(401, "authentication_error", "x-api-key header is required")
        val req = JSONObject(body)
        val blocks = (0 until (req.optJSONArray("messages")?.length() ?: 0))
            .flatMap { i -> req.getJSONArray("messages").getJSONObject(i).optJSONArray("content").objects() }
        val source = blocks.firstOrNull { it.optString("type") == "image" }?.optJSONObject("source")
            ?.takeIf { it.optString("type") == "base64" } ?: throw ApiError(400, "invalid_request_error", "No base64 image block in messages")
        val img = ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(source.getString("data"))))
            ?: throw ApiError(400, "invalid_request_error", "Could not process image")
        val hint = blocks.filter { it.optString("type") == "text" }.joinToString(" ") { it.optString("text") }
            .substringAfter("품목 = ", "").trim()
        val text = countBoxes(img, hint).toString()
        return JSONObject().put("id", "msg_stub_" + UUID.randomUUID().toString().replace("-", ""))
            .put("type", "message").put("role", "assistant").put("model", req.optString("model"))
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text)))
            .put("stop_reason", "end_turn").put("stop_sequence", JSONObject.NULL)
            .put("usage", JSONObject().put("input_tokens", img.width * img.height / 750 + body.length / 4000 + 1)
                .put("output_tokens", text.length / 3 + 1))
    }

    /** 밝은 배경 위 어두운 4-연결 영역을 세고, 크기가 뚜렷이 다르면 큰/작은 그룹으로 나눈다. */
    private fun countBoxes(img: BufferedImage, hint: String): JSONObject {
        val w = img.width
        val h = img.height
        val lum = IntArray(w * h) { i ->
            val c = img.getRGB(i % w, i / w)
            (299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255)) / 1000
        }
        // 가장 어두운 값과 밝은 값의 중간을 경계로 삼는다. 대비가 거의 없으면 덩어리가 없다.
        val lo = lum.minOrNull() ?: 0
        val hi = lum.maxOrNull() ?: 0
        val threshold = (lo + hi) / 2
        val minArea = maxOf(9, w * h / 1000)
        val sizes = if (hi - lo < 40) emptyList() else regionSizes(lum, w, h, threshold).filter { it >= minArea }.sorted()
        val name = if (hint.isBlank()) "박스" else "$hint 박스"
        val groups = JSONArray()
        val split = sizes.isNotEmpty() && sizes.last() >= 2 * sizes.first()
        if (split) {
            val cut = Math.sqrt(sizes.first().toDouble() * sizes.last())
            groups.put(JSONObject().put("label", "큰 $name").put("count", sizes.count { it >= cut }))
            groups.put(JSONObject().put("label", "작은 $name").put("count", sizes.count { it < cut }))
        } else if (sizes.isNotEmpty()) {
            groups.put(JSONObject().put("label", name).put("count", sizes.size))
        }
        val note = if (hi - lo < 40) "사진의 명암 차이가 거의 없어 박스를 찾지 못함" else
            "밝은 배경의 어두운 영역 ${sizes.size}개를 셈(밝기 경계 $threshold, ${minArea}px 미만 점 제외" +
                (if (split) ", 면적으로 큰·작은 그룹 구분" else "") + ")"
        return JSONObject().put("total", sizes.size).put("groups", groups).put("note", note)
    }

    /** 경계보다 어두운 픽셀의 4-연결 영역 크기들(스택으로 채우기). */
    private fun regionSizes(lum: IntArray, w: Int, h: Int, threshold: Int): List<Int> {
        val seen = BooleanArray(lum.size)
        val stack = IntArray(lum.size)
        val sizes = ArrayList<Int>()
        for (start in lum.indices) {
            if (seen[start] || lum[start] >= threshold) continue
            var top = 0
            var n = 0
            stack[top++] = start
            seen[start] = true
            while (top > 0) {
                val p = stack[--top]
                n++
                val x = p % w
                for (q in intArrayOf(if (x > 0) p - 1 else -1, if (x < w - 1) p + 1 else -1, p - w, if (p + w < w * h) p + w else -1)) {
                    if (q >= 0 && !seen[q] && lum[q] < threshold) { seen[q] = true; stack[top++] = q }
                }
            }
            sizes.add(n)
        }
        return sizes
    }

    private fun JSONArray?.objects(): List<JSONObject> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

    companion object {
        /** 127.0.0.1:[port]에서 시작한다(0이면 빈 포트). */
        fun start(port: Int) = AnthropicStubServer(port)
    }
}
