// Stand-in for the BOXON sync server, which cannot be had here: a small in-memory server on
// 127.0.0.1 that keeps users, orgs with invite codes, expiring access tokens with refresh, and each
// org's rows under a revision counter, as BoxonApi and SyncManager use them.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** BOXON 서버 대역. 모든 상태는 메모리에 있고 요청은 하나씩(synchronized) 처리한다. */
class BoxonStubServer private constructor(port: Int) {

    private class ApiError(val code: Int, message: String) : Exception(message)
    private class User(val id: Long, val email: String, val name: String, val passwordHash: String)
    private class Org(val id: Long, val name: String, val inviteCode: String)
    private class Row(val orgId: Long, val entity: String, var data: JSONObject, var rev: Long)

    private val users = ArrayList<User>()
    private val orgs = ArrayList<Org>()
    /** userId → (orgId → role), in joining order. */
    private val members = HashMap<Long, LinkedHashMap<Long, String>>()
    /** access token → (userId, expiry ms). */
    private val accessTokens = HashMap<String, Pair<Long, Long>>()
    private val refreshTokens = HashMap<String, Long>()
    /** "orgId:entity:id" → row. */
    private val rows = HashMap<String, Row>()
    private var rev = 0L
    private var nextId = 1L
    private val random = SecureRandom()
    private val server = serveJson(port) { ex, body ->
        try {
            synchronized(this) { 200 to route(ex, body) }
        } catch (e: ApiError) {
            e.code to JSONObject().put("message", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("message", "잘못된 요청입니다: ${e.message}")
        }
    }
    val port: Int get() = server.address.port

    fun stop() = server.shutDown()

    private fun route(ex: HttpExchange, body: String): JSONObject {
        val json = { if (body.isBlank()) JSONObject() else JSONObject(body) }
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /auth/signup" -> signUp(json())
            "POST /auth/login" -> login(json())
            "POST /auth/refresh" -> refresh(json())
            "POST /auth/logout" -> JSONObject().also { refreshTokens.remove(json().optString("refreshToken")) }
            "GET /auth/me" -> user(ex).let { u -> authJson(u, headerOrg(ex)?.takeIf { it in orgsOf(u) }, issue = false) }
            "POST /org/join" -> joinOrg(user(ex), json().optString("inviteCode"))
            "POST /org" -> JSONObject().put("id", newOrg(user(ex), json().optString("name").trim()).id)
            "POST /sync/push" -> user(ex).let { u -> push(u, memberOrg(ex, u), JSONArray(body)) }
            "GET /sync/pull" -> user(ex).let { u -> pull(memberOrg(ex, u), query(ex)) }
            else -> throw ApiError(404, "요청한 주소를 찾을 수 없습니다.")
        }
    }

    // ===================== 인증 / 조직 =====================

    private fun signUp(b: JSONObject): JSONObject {
        val email = b.optString("email").trim().lowercase()
        val name = b.optString("name").trim()
        val password = b.optString("password")
        val orgName = b.optString("orgName").trim().takeIf { !b.isNull("orgName") && it.isNotEmpty() }
        val code = b.optString("inviteCode").trim().uppercase().takeIf { !b.isNull("inviteCode") && it.isNotEmpty() }
        if (email.isEmpty() || name.isEmpty()) throw ApiError(400, "이메일과 이름을 입력하세요.")
        if (password.length < 6) throw ApiError(400, "비밀번호는 6자 이상이어야 합니다.")
        if (users.any { it.email == email }) throw ApiError(409, "이미 가입된 이메일입니다.")
        if (orgName == null && code == null) throw ApiError(400, "회사명 또는 초대 코드를 입력하세요.")
        val invited = code?.let { c -> orgs.firstOrNull { it.inviteCode == c } ?: throw ApiError(404, "초대 코드를 찾을 수 없습니다.") }
        val u = User(nextId++, email, name, hash(password)).also { users.add(it) }
        val org = if (invited != null) invited.also { members.getOrPut(u.id) { LinkedHashMap() }[it.id] = "worker" }
            else newOrg(u, orgName!!)
        return authJson(u, org.id, issue = true)
    }

    private fun login(b: JSONObject): JSONObject {
        val u = users.firstOrNull { it.email == b.optString("email").trim().lowercase() }
        if (u == null || u.passwordHash != hash(b.optString("password"))) throw ApiError(401, "이메일 또는 비밀번호가 올바르지 않습니다.")
        return authJson(u, null, issue = true)
    }

    /** 리프레시 토큰을 소모하고 새 토큰 쌍을 준다(회전). */
    private fun refresh(b: JSONObject): JSONObject {
        val userId = refreshTokens.remove(b.optString("refreshToken")) ?: throw ApiError(401, "세션이 만료되었습니다. 다시 로그인하세요.")
        val (access, refresh) = issueTokens(userId)
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
    }

    private fun joinOrg(u: User, code: String): JSONObject {
        val org = orgs.firstOrNull { it.inviteCode == code.trim().uppercase() } ?: throw ApiError(404, "초대 코드를 찾을 수 없습니다.")
        val role = members.getOrPut(u.id) { LinkedHashMap() }.getOrPut(org.id) { "worker" }
        return JSONObject().put("id", org.id).put("name", org.name).put("role", role)
    }

    private fun newOrg(u: User, name: String): Org {
        if (name.isEmpty()) throw ApiError(400, "회사명을 입력하세요.")
        val alphabet = ('A'..'Z') + ('0'..'9')
        var code: String
        do code = (1..8).map { alphabet[random.nextInt(alphabet.size)] }.joinToString("") while (orgs.any { it.inviteCode == code })
        val org = Org(nextId++, name, code).also { orgs.add(it) }
        members.getOrPut(u.id) { LinkedHashMap() }[org.id] = "owner"
        return org
    }

    private fun authJson(u: User, currentOrg: Long?, issue: Boolean): JSONObject {
        val (access, refresh) = if (issue) issueTokens(u.id) else "" to ""
        val list = JSONArray()
        orgsOf(u).forEach { (id, role) ->
            val o = orgs.first { it.id == id }
            list.put(JSONObject().put("id", id).put("name", o.name).put("role", role).put("inviteCode", o.inviteCode))
        }
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
            .put("user", JSONObject().put("id", u.id).put("email", u.email).put("name", u.name))
            .put("orgs", list).put("currentOrgId", currentOrg ?: orgsOf(u).keys.firstOrNull() ?: JSONObject.NULL)
    }

    private fun issueTokens(userId: Long): Pair<String, String> {
        val ttl = System.getProperty("boxon.accessTtlSeconds")?.toLongOrNull() ?: 900L
        val access = token().also { accessTokens[it] = userId to System.currentTimeMillis() + ttl * 1000 }
        return access to token().also { refreshTokens[it] = userId }
    }

    private fun user(ex: HttpExchange): User {
        val t = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val (userId, expires) = accessTokens[t] ?: throw ApiError(401, "로그인이 필요합니다.")
        if (System.currentTimeMillis() > expires) {
            accessTokens.remove(t)
            throw ApiError(401, "로그인이 만료되었습니다.")
        }
        return users.first { it.id == userId }
    }

    private fun headerOrg(ex: HttpExchange) = ex.requestHeaders.getFirst("X-Org-Id")?.trim()?.toLongOrNull()

    private fun memberOrg(ex: HttpExchange, u: User): Long =
        headerOrg(ex)?.takeIf { it in orgsOf(u) } ?: throw ApiError(403, "이 조직에 접근할 권한이 없습니다.")

    private fun orgsOf(u: User): Map<Long, String> = members[u.id] ?: emptyMap()

    // ===================== 동기화 =====================

    private fun push(u: User, orgId: Long, changes: JSONArray): JSONObject {
        val results = JSONArray()
        for (i in 0 until changes.length()) {
            val c = changes.getJSONObject(i)
            val id = c.optJSONObject("data")?.optString("id").orEmpty()
            val (result, message) = try { apply(u, orgId, c, id) } catch (e: ApiError) { "rejected" to e.message }
            results.put(JSONObject().put("entity", c.optString("entity")).put("id", id)
                .put("result", result).put("message", message ?: JSONObject.NULL))
        }
        return JSONObject().put("results", results)
    }

    /** 변경 하나를 적용한다. 적용할 수 없으면 ApiError(→ rejected). */
    private fun apply(u: User, orgId: Long, c: JSONObject, id: String): Pair<String, String?> {
        val entity = c.optString("entity")
        if (entity !in ENTITIES) throw ApiError(400, "알 수 없는 항목 종류입니다: $entity")
        val data = c.optJSONObject("data") ?: throw ApiError(400, "변경 내용(data)이 없습니다.")
        if (id.isBlank()) throw ApiError(400, "id가 없습니다.")
        val at = runCatching { Instant.parse(c.getString("updatedAt")) }.getOrNull() ?: throw ApiError(400, "updatedAt 형식이 올바르지 않습니다.")
        val old = rows["$orgId:$entity:$id"]
        if (old != null && Instant.parse(old.data.getString("updatedAt")).isAfter(at)) return "skipped" to "서버에 더 최근 변경이 있습니다."
        when (c.optString("op")) {
            "delete" -> {
                if (old == null) return "skipped" to "서버에 없는 항목입니다."
                if (entity == "warehouse" && live("tx", orgId).any { it.data.optString("warehouseId") == id }) {
                    throw ApiError(409, "전표가 있는 창고는 삭제할 수 없습니다.")
                }
                old.data.put("updatedAt", at.toString()).put("deletedAt", at.toString())
                old.rev = ++rev
            }
            "upsert" -> {
                val row = JSONObject(data.toString())
                if (row.optString("name").isBlank() && entity != "tx") throw ApiError(400, "이름이 없습니다.")
                if (entity == "tx") checkTx(orgId, row, old, u)
                row.put("id", id).put("updatedAt", at.toString()).put("deletedAt", JSONObject.NULL)
                if (old == null) rows["$orgId:$entity:$id"] = Row(orgId, entity, row, ++rev)
                else { old.data = row; old.rev = ++rev }
            }
            else -> throw ApiError(400, "알 수 없는 작업입니다: ${c.optString("op")}")
        }
        return "ok" to null
    }

    /** 전표 검사: 살아 있는 창고, 유형, 조직의 품목인 라인. 작성자 이름을 붙인다. */
    private fun checkTx(orgId: Long, tx: JSONObject, old: Row?, u: User) {
        val wid = tx.optString("warehouseId")
        if (live("warehouse", orgId).none { it.data.getString("id") == wid }) throw ApiError(400, "창고를 찾을 수 없습니다: $wid")
        if (tx.optString("type") !in setOf("IN", "OUT")) throw ApiError(400, "전표 유형이 올바르지 않습니다.")
        runCatching { Instant.parse(tx.getString("txDate")) }.getOrNull() ?: throw ApiError(400, "txDate 형식이 올바르지 않습니다.")
        val lines = tx.optJSONArray("lines") ?: JSONArray().also { tx.put("lines", it) }
        for (i in 0 until lines.length()) {
            val l = lines.getJSONObject(i)
            if (l.optString("id").isBlank()) throw ApiError(400, "전표 라인에 id가 없습니다.")
            if (rows["$orgId:item:${l.optString("itemId")}"] == null) throw ApiError(400, "품목을 찾을 수 없습니다: ${l.optString("itemId")}")
            if (l.opt("qty") !is Number) throw ApiError(400, "수량이 올바르지 않습니다.")
        }
        tx.put("createdByName", old?.data?.optString("createdByName")?.takeIf { it.isNotBlank() } ?: u.name)
    }

    private fun live(entity: String, orgId: Long) =
        rows.values.filter { it.orgId == orgId && it.entity == entity && it.data.isNull("deletedAt") }

    private fun pull(orgId: Long, q: Map<String, String>): JSONObject {
        val since = q["since"]?.toLongOrNull() ?: 0L
        val limit = (q["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 1000)
        val changed = rows.values.filter { it.orgId == orgId && it.rev > since }.sortedBy { it.rev }
        val page = changed.take(limit)
        val out = JSONObject().put("rev", page.lastOrNull()?.rev ?: rev).put("more", changed.size > page.size)
        ENTITIES.forEach { e -> out.put("${e}s", JSONArray(page.filter { it.entity == e }.map { it.data })) }
        return out
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun token() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun hash(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        private val ENTITIES = listOf("warehouse", "partner", "item", "tx")

        /** 127.0.0.1:[port]에서 시작한다(0이면 빈 포트). */
        fun start(port: Int) = BoxonStubServer(port)
    }
}
