/*
 * Single entry point between the UI and local storage. Reads return Room Flows scoped by an org
 * id. Each write stamps the row with the current time, upserts or soft-deletes it locally, queues
 * a JSON change record in SyncManager with that same timestamp, and then asks for a sync. Login,
 * sign-up and org switching wipe every local table before storing the new session values, so rows
 * from the previous account or org never mix with the new ones. Most remote failures come back as
 * message strings or AuthResult.Fail, but listOrgs and logout let exceptions propagate.
 */
package com.selvalix.smartaistock.data

import com.selvalix.smartaistock.net.ApiException
import com.selvalix.smartaistock.net.BoxonApi
import com.selvalix.smartaistock.sync.SyncManager
import com.selvalix.smartaistock.sync.SyncState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 단일 진입점. 읽기는 로컬(Room) Flow, 쓰기는 로컬 저장 + 변경 큐 적재 + 동기화 요청.
 */
class StockRepository(
    private val db: AppDatabase,
    private val session: SessionStore,
    private val api: BoxonApi,
    private val sync: SyncManager
) {
    fun observeSession(): Flow<SessionStore.Session?> = session.session
    val syncState: StateFlow<SyncState> get() = sync.state
    /**
     * Emits the number of queued changes still waiting to be sent to the server.
     */
    fun pendingCount(): Flow<Int> = db.pendingDao().observeCount()

    suspend fun syncNow() = sync.syncNow()
    fun requestSync() = sync.requestSync()

    // ===================== 조직 / 인증 =====================

    suspend fun refreshMe(): String? {
        // Returns null on success and the exception message on failure. If the user belongs to no
        // org, the stored org is left untouched.
        return try {
            val a = api.me()
            val orgId = session.orgId()
            // Keeps the stored org if the server still lists it, otherwise falls back to the first
            // listed org.
            val cur = a.orgs.firstOrNull { it.id == orgId } ?: a.orgs.firstOrNull()
            if (cur != null) session.setOrg(cur.id, cur.name, cur.role, cur.inviteCode)
            null
        } catch (e: Exception) { e.message }
    }

    suspend fun switchOrg(org: BoxonApi.Org) {
        // Because pendingDao belongs to the same database, clearing all tables also discards any
        // changes not yet synced for the old org.
        clearLocal()
        session.setOrg(org.id, org.name, org.role, org.inviteCode)
        sync.requestSync() // 새 조직의 데이터를 받아옴
    }

    suspend fun listOrgs(): List<BoxonApi.Org> = api.me().orgs
    suspend fun joinOrg(code: String): String? = try {
        // Codes are normalized before sending, so " ab12 " becomes "AB12". A failure in either
        // joinOrg or switchOrg is returned as its message.
        val org = api.joinOrg(code.trim().uppercase())
        switchOrg(org)
        null
    } catch (e: Exception) { e.message }

    // ===================== 사용자 / 조직 =====================

    suspend fun signUp(email: String, name: String, password: String, orgName: String?, inviteCode: String?): AuthResult =
        authCall { api.signUp(email.trim(), name.trim(), password, orgName?.trim(), inviteCode?.trim()?.uppercase()) }

    suspend fun login(email: String, password: String): AuthResult =
        authCall { api.login(email.trim(), password) }

    /**
     * Local data is cleared only after the server call succeeds, so a failed login leaves the
     * previous data in place.
     */
    private suspend fun authCall(block: suspend () -> BoxonApi.Auth): AuthResult {
        return try {
            val a = block()
            clearLocal() // 계정/조직 전환 시 이전 로컬 데이터 정리
            session.setAuth(a.userId, a.email, a.name, a.accessToken, a.refreshToken)
            // If currentOrgId is 7 but the server returns orgs [3, 5], org 3 becomes current.
            val cur = a.orgs.firstOrNull { it.id == a.currentOrgId } ?: a.orgs.firstOrNull()
            if (cur != null) session.setOrg(cur.id, cur.name, cur.role, cur.inviteCode)
            sync.requestSync() // 즉시 서버 데이터 당겨오기
            AuthResult.Ok
        } catch (e: ApiException) {
            // Server errors show their own message, with a fallback when it is null. Any other
            // exception gets an error prefix.
            AuthResult.Fail(e.message ?: "실패")
        } catch (e: Exception) {
            AuthResult.Fail("오류: ${e.message}")
        }
    }

    /**
     * clearAllTables blocks the calling thread, so it runs on the IO dispatcher.
     */
    private suspend fun clearLocal() = withContext(Dispatchers.IO) { db.clearAllTables() }

    suspend fun logout() {
        // If api.logout throws, the session and local tables are left intact.
        api.logout()
        session.clearAuth()
        clearLocal()
    }

    // ===================== 창고 =====================

    fun warehouses(orgId: Long): Flow<List<Warehouse>> = db.warehouseDao().observeAll(orgId)

    suspend fun saveWarehouse(w: Warehouse) {
        val now = System.currentTimeMillis()
        // The row and its queued change share one timestamp.
        val nw = w.copy(updatedAt = now)
        db.warehouseDao().upsert(nw)
        sync.enqueue(
            "warehouse", "upsert", nw.id,
            JSONObject().put("id", nw.id).put("name", nw.name)
                .put("location", nw.location).put("memo", nw.memo),
            now
        )
        sync.requestSync()
    }

    /** 거래 전표가 있으면 삭제를 막음 */
    suspend fun deleteWarehouse(w: Warehouse): Boolean {
        val dao = db.warehouseDao()
        // Deletion is refused while any transaction references this warehouse. Nothing is queued
        // in that case and the call returns false.
        if (dao.txCount(w.id) > 0) return false
        val now = System.currentTimeMillis()
        // Soft delete keeps the row with its deletion time, so the delete can be synced rather
        // than simply vanishing locally.
        dao.softDelete(w.id, now)
        sync.enqueue("warehouse", "delete", w.id, JSONObject().put("id", w.id), now)
        sync.requestSync()
        return true
    }

    // ===================== 입출고 주체(파트너) =====================

    fun partners(orgId: Long): Flow<List<Partner>> = db.partnerDao().observeAll(orgId)

    fun partnersFor(orgId: Long, type: TxType): Flow<List<Partner>> {
        // IN maps to IN, and every other TxType maps to OUT.
        val pt = if (type == TxType.IN) PartnerType.IN else PartnerType.OUT
        return db.partnerDao().observeByType(orgId, pt)
    }

    suspend fun savePartner(p: Partner) {
        val now = System.currentTimeMillis()
        val np = p.copy(updatedAt = now)
        db.partnerDao().upsert(np)
        sync.enqueue(
            "partner", "upsert", np.id,
            JSONObject().put("id", np.id).put("name", np.name)
                .put("type", np.type.name).put("phone", np.phone).put("memo", np.memo),
            now
        )
        sync.requestSync()
    }

    suspend fun deletePartner(p: Partner) {
        val now = System.currentTimeMillis()
        db.partnerDao().softDelete(p.id, now)
        sync.enqueue("partner", "delete", p.id, JSONObject().put("id", p.id), now)
        sync.requestSync()
    }

    // ===================== 품목 =====================

    fun items(orgId: Long): Flow<List<Item>> = db.itemDao().observeAll(orgId)

    suspend fun findItemByBarcode(orgId: Long, barcode: String): Item? =
        db.itemDao().findByBarcode(orgId, barcode)

    suspend fun saveItem(i: Item): Item {
        val now = System.currentTimeMillis()
        val ni = i.copy(updatedAt = now)
        db.itemDao().upsert(ni)
        sync.enqueue(
            "item", "upsert", ni.id,
            JSONObject().put("id", ni.id)
                .put("barcode", ni.barcode ?: JSONObject.NULL)
                .put("name", ni.name).put("unit", ni.unit),
            now
        )
        sync.requestSync()
        return ni
    }

    // ===================== 거래 =====================

    /** null 은 전체: SQL 의 'ALL'. */
    fun txSummaries(orgId: Long, warehouseId: String?, type: TxType?): Flow<List<TxSummary>> =
        db.stockTxDao().observeSummaries(orgId, warehouseId ?: "ALL", type?.name ?: "ALL")

    suspend fun loadTx(id: String): StockTx? = db.stockTxDao().findTx(id)
    suspend fun loadLines(txId: String): List<TxLineDetail> = db.stockTxDao().lineDetails(txId)

    suspend fun saveTx(tx: StockTx, lines: List<StockTxLine>) {
        val now = System.currentTimeMillis()
        // An existing author name is kept. A new transaction takes the current session user's
        // name, or stays null if there is no session.
        val ntx = tx.copy(
            createdByName = tx.createdByName ?: session.current()?.name,
            updatedAt = now
        )
        // The header and its lines are written in one DAO call, and only then is the change
        // queued.
        db.stockTxDao().saveTx(ntx, lines)
        // Each line is sent with its id, item, quantity and source enum name, embedded in the
        // transaction payload rather than queued separately.
        val linesJson = JSONArray().apply {
            lines.forEach {
                put(
                    JSONObject().put("id", it.id).put("itemId", it.itemId)
                        .put("qty", it.qty).put("source", it.source.name)
                )
            }
        }
        sync.enqueue(
            "tx", "upsert", ntx.id,
            JSONObject().put("id", ntx.id).put("warehouseId", ntx.warehouseId)
                .put("type", ntx.type.name).put("partnerId", ntx.partnerId ?: JSONObject.NULL)
                .put("partnerName", ntx.partnerName)
                .put("txDate", SyncManager.iso(ntx.txDate)).put("memo", ntx.memo)
                .put("lines", linesJson),
            now
        )
        sync.requestSync()
    }

    suspend fun deleteTx(id: String) {
        val now = System.currentTimeMillis()
        // Only the transaction id is soft-deleted here and sent in the delete payload.
        db.stockTxDao().softDelete(id, now)
        sync.enqueue("tx", "delete", id, JSONObject().put("id", id), now)
        sync.requestSync()
    }

    // ===================== 재고 잔고 =====================

    fun balances(orgId: Long, warehouseId: String): Flow<List<StockBalance>> =
        db.stockTxDao().observeBalances(orgId, warehouseId)
}
