// Starts the two stand-in servers (BOXON sync server, Anthropic Messages API) on 127.0.0.1 for
// running the app here, since neither real service can be had on this machine.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/** 포트는 boxon.port(기본 8787), anthropic.stub.port(기본 8788) 시스템 속성에서 읽는다. */
fun main() {
    val boxon = BoxonStubServer.start(Integer.getInteger("boxon.port", 8787))
    val anthropic = AnthropicStubServer.start(Integer.getInteger("anthropic.stub.port", 8788))
    println("BOXON stand-in: http://127.0.0.1:${boxon.port}")
    println("Anthropic stand-in: http://127.0.0.1:${anthropic.port} (anthropic.baseUrl)")
    Thread.currentThread().join()
}

/** 127.0.0.1:[port](0이면 빈 포트)에 JSON 서버를 띄운다. [answer]는 (상태 코드, 본문)을 돌려준다. */
internal fun serveJson(port: Int, answer: (HttpExchange, String) -> Pair<Int, JSONObject>): HttpServer {
    val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    http.createContext("/") { ex ->
        val (code, out) = answer(ex, ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
    http.executor = Executors.newFixedThreadPool(4)
    http.start()
    return http
}

/** 서버와 그 스레드 풀을 멈춘다. */
internal fun HttpServer.shutDown() {
    stop(0)
    (executor as ExecutorService).shutdown()
}
