/*
 * Wraps the sync server's JSON-over-HTTP interface for sign-up, login, organisations and change
 * sync. Each public suspend function moves to the IO dispatcher, builds a JSONObject and passes it
 * through call. call attaches credentials read from the session store, runs the request
 * synchronously and returns the parsed response object or throws ApiException. Login-style
 * responses go through parseAuth into Auth and Org values. refresh uses the same client and writes
 * new tokens back into the session, so a retried call picks up the new access token.
 */
package com.selvalix.smartaistock.net

import com.selvalix.smartaistock.data.SessionStore

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * BOXON 서버 REST 클라이언트.
 * - 액세스 토큰은 [SessionStore]에서 읽어 자동 첨부
 * - 선택한 조직 ID가 있으면 X-Org-Id 헤더로 함께 보낸다
 * - 401이면 리프레시 후 1회 재시도. 네트워크 실패는 ApiException(0)으로 던진다.
 */
class BoxonApi(private val session: SessionStore, val baseUrl: String = "https://sync.example/api") {
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    private val json = "application/json; charset=utf-8".toMediaType()

    data class Auth(val accessToken: String, val refreshToken: String, val userId: Long, val email: String, val name: String, val orgs: List<Org>, val currentOrgId: Long?)
    data class Org(val id: Long, val name: String, val role: String, val inviteCode: String?)

    suspend fun signUp(email: String, name: String, password: String, orgName: String?, inviteCode: String?): Auth = withContext(Dispatchers.IO) {
        // Blank orgName or inviteCode values are sent as explicit JSON null rather than as empty
        // strings.
        val body = JSONObject().put("email", email).put("name", name).put("password", password)
            .put("deviceId", session.deviceId())
            .put("orgName", orgName?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("inviteCode", inviteCode?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        parseAuth(call("POST", "/auth/signup", body, auth = false))
    }

    suspend fun login(email: String, password: String): Auth = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).put("password", password).put("deviceId", session.deviceId())
        parseAuth(call("POST", "/auth/login", body, auth = false))
    }

    suspend fun me(): Auth = withContext(Dispatchers.IO) { parseAuth(call("GET", "/auth/me")) }

    suspend fun joinOrg(code: String): Org = withContext(Dispatchers.IO) {
        val r = call("POST", "/org/join", JSONObject().put("inviteCode", code))
        // The join response is not read for an invite code, so the returned Org always carries
        // null there.
        Org(r.getLong("id"), r.getString("name"), r.getString("role"), null)
    }

    suspend fun createOrg(name: String): Long = withContext(Dispatchers.IO) {
        call("POST", "/org", JSONObject().put("name", name)).getLong("id")
    }

    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        // With no stored refresh token there is nothing to revoke, so logout returns without a
        // request.
        val rt = session.refreshToken() ?: return@withContext
        // Any failure, including ApiException, is swallowed so logout never throws from here.
        runCatching { call("POST", "/auth/logout", JSONObject().put("refreshToken", rt), auth = false) }
    }

    /** 변경 pull. */
    suspend fun pull(since: Long, limit: Int = 500): JSONObject = withContext(Dispatchers.IO) {
        call("GET", "/sync/pull?since=$since&limit=$limit")
    }

    /** Push(JSON 배열). */
    suspend fun push(changes: JSONArray): JSONObject = withContext(Dispatchers.IO) {
        call("POST", "/sync/push", changes)
    }

    private fun call(method: String, path: String, body: Any? = null, auth: Boolean = true, retried: Boolean = false): JSONObject {
        // JSONObject and JSONArray bodies are serialised via toString; a POST with no body still
        // gets an empty JSON body, because OkHttp rejects POST without one, while GET sends null.
        val reqBody = body?.let { it.toString().toRequestBody(json) } ?: if (method == "POST") "".toRequestBody(json) else null
        val b = Request.Builder().url(baseUrl + path).method(method, reqBody)
        if (auth) {
            // call is blocking and already runs on an IO thread, so the suspend session getters
            // are bridged with runBlocking.
            val at = runBlocking { session.accessToken() } ?: throw ApiException(401, "로그인이 필요합니다.")
            b.header("Authorization", "Bearer $at")
            val oid = runBlocking { session.orgId() }
            // An org ID of zero or less means no organisation is selected, and the header is left
            // off.
            if (oid > 0) b.header("X-Org-Id", oid.toString())
        }
        val resp = try {
            client.newCall(b.build()).execute()
        } catch (e: IOException) {
            throw ApiException(0, "서버에 연결할 수 없습니다. 네트워크를 확인하세요.")
        }
        resp.use {
            val text = it.body?.string().orEmpty()
            // The retried flag caps this at one retry: on a first 401 with a successful refresh,
            // the recursive call re-reads the new token, and a second 401 falls through to the
            // error below.
            if (it.code == 401 && auth && !retried && refresh()) return call(method, path, body, auth, true)
            if (!it.isSuccessful) {
                // The server's message field is preferred when the body parses as JSON and the
                // message is non-blank; otherwise a text chosen by status code is used.
                val msg = runCatching { JSONObject(text).optString("message") }.getOrNull()
                throw ApiException(it.code, msg?.takeIf { m -> m.isNotBlank() }
                    ?: when (it.code) { 401 -> "로그인이 필요합니다."; 429 -> "요청이 너무 잦습니다. 잠시 후 다시 시도하세요."; else -> "요청 처리에 실패했습니다. (${it.code})" })
            }
            // A successful empty body yields an empty object, so callers such as createOrg fail
            // only when they read a missing key.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    private fun refresh(): Boolean {
        // Every failure path returns false, which makes call throw for the original 401. The
        // refresh request itself carries no Authorization header.
        val rt = runBlocking { session.refreshToken() } ?: return false
        val body = JSONObject().put("refreshToken", rt).put("deviceId", runBlocking { session.deviceId() })
        val req = Request.Builder().url("$baseUrl/auth/refresh")
            .post(body.toString().toRequestBody(json)).build()
        val response = try {
            client.newCall(req).execute()
        } catch (e: IOException) { return false }
        return response.use { resp ->
            if (!resp.isSuccessful) return false
            val r = JSONObject(resp.body?.string() ?: return false)
            runBlocking { session.setTokens(r.getString("accessToken"), r.getString("refreshToken")) }
            true
        }
    }

    private fun parseAuth(o: JSONObject): Auth {
        val user = o.getJSONObject("user")
        // Under org.json, optString turns a JSON null into the text "null", so that text is
        // treated as no invite code.
        val orgs = o.optJSONArray("orgs")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }.map { org ->
                Org(org.getLong("id"), org.getString("name"), org.getString("role"),
                    org.optString("inviteCode").takeIf { s -> s.isNotBlank() && s != "null" })
            }
        } ?: emptyList()
        // Tokens are optional here, while the user fields are required. isNull is true both for a
        // missing currentOrgId and for JSON null.
        return Auth(
            accessToken = o.optString("accessToken"), refreshToken = o.optString("refreshToken"),
            userId = user.getLong("id"), email = user.getString("email"), name = user.getString("name"),
            orgs = orgs, currentOrgId = if (o.isNull("currentOrgId")) null else o.getLong("currentOrgId"),
        )
    }
}
