/*
 * Keeps the local database and the server in step through a push-then-pull cycle. Local edits are
 * queued by enqueue as pending rows, and syncNow first sends them to the server in batches,
 * deleting each batch once the server answers. It then pulls server changes page by page from the
 * stored revision and upserts them through the DAOs. A mutex allows only one run at a time, and
 * progress and errors are published through a state flow. The companion converts timestamps, reads
 * nullable JSON fields and registers a periodic background worker.
 */
package com.selvalix.smartaistock.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.selvalix.smartaistock.data.AppDatabase
import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.LineSource
import com.selvalix.smartaistock.data.Partner
import com.selvalix.smartaistock.data.PartnerType
import com.selvalix.smartaistock.data.PendingChange
import com.selvalix.smartaistock.data.SessionStore
import com.selvalix.smartaistock.data.StockTx
import com.selvalix.smartaistock.data.StockTxLine
import com.selvalix.smartaistock.data.TxType
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.net.ApiException
import com.selvalix.smartaistock.net.BoxonApi
import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/** 로컬 DB ↔ 서버 양방향 동기화. push(대기 변경) 후 pull(lastRev 이후). */
class SyncManager(
    private val db: AppDatabase,
    private val session: SessionStore,
    private val api: BoxonApi,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later requestSync calls
     * still run; the IO dispatcher suits the network and database work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Taken with tryLock rather than lock, so a second caller returns at once instead of queuing
     * behind the running sync.
     */
    private val mutex = Mutex()

    /**
     * Only this class writes the mutable flow; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(SyncState())
    val state: StateFlow<SyncState> = _state

    /** 동기화를 비동기로 기동(중복 실행 방지). */
    fun requestSync() {
        // Nothing is returned to the caller here; the outcome is visible only through state.
        scope.launch { runCatching { syncNow() } }
    }

    /** 실제 동기화 수행. 실패 시 메시지, 성공 시 null 반환(실패 시 syncing=false 보장). */
    suspend fun syncNow(): String? {
        // Both login checks run before the lock, so a logged-out call leaves state untouched.
        if (session.accessToken() == null) return "로그인이 필요합니다."
        if (session.orgId() <= 0L) return "로그인이 필요합니다."
        // A call made while a run is in progress returns null, the same value as success.
        if (!mutex.tryLock()) return null
        _state.value = _state.value.copy(syncing = true, lastError = null)
        var err: String? = null
        try {
            pushPending()
            pullAll()
            // The error was cleared when this run began, so only a change rejected during this push
            // is still reported after a successful pull.
            _state.value = _state.value.copy(syncing = false, lastSyncAt = System.currentTimeMillis())
        } catch (e: ApiException) {
            // An ApiException message is shown as it is; other exceptions get a prefix in state,
            // but the caller receives the bare message.
            err = e.message
            _state.value = _state.value.copy(syncing = false, lastError = err)
        } catch (e: Exception) {
            err = e.message
            _state.value = _state.value.copy(syncing = false, lastError = "동기화 실패: ${e.message}")
        } finally {
            // The lock is released in finally, so a failed or cancelled run does not block every
            // later sync.
            mutex.unlock()
        }
        return err
    }

    private suspend fun pushPending() {
        while (true) {
            // Pending rows are drained in rounds until the queue is empty or a short batch shows
            // there is nothing left.
            val batch = db.pendingDao().batch()
            if (batch.isEmpty()) break
            val changes = JSONArray()
            for (pc in batch) {
                changes.put(
                    JSONObject()
                        .put("entity", pc.entity)
                        .put("op", pc.op)
                        .put("data", JSONObject(pc.json))
                        .put("updatedAt", iso(pc.updatedAt)),
                )
            }
            // The server result for each change is looked up by entity name and id, using the key
            // built below.
            val res = api.push(changes)
            val results = res.optJSONArray("results") ?: JSONArray()
            val byKey = HashMap<String, JSONObject>()
            for (i in 0 until results.length()) {
                val r = results.getJSONObject(i)
                // If two results share a key, the later one replaces the earlier.
                byKey["${r.getString("entity")}:${r.getString("id")}"] = r
            }
            val deleteIds = ArrayList<Long>()
            for (pc in batch) {
                val r = byKey["${pc.entity}:${pc.entityId}"]
                val result = r?.optString("result")
                // Every row in the batch is deleted whatever its result, including rows with no
                // matching result; for a rejected change, only its message is kept as lastError,
                // and the last one wins.
                if (result == "ok" || result == "skipped" || result == null) {
                    deleteIds.add(pc.id)
                } else {
                    val msg = r?.optString("message")
                    deleteIds.add(pc.id)
                    _state.value = _state.value.copy(lastError = msg)
                }
            }
            db.pendingDao().delete(deleteIds)
            // A batch of fewer than 200 is taken as the end of the queue; 450 pending rows are
            // sent as 200, 200 and then 50, and the loop stops after the third.
            if (batch.size < 200) break
        }
    }

    private suspend fun pullAll() {
        val orgId = session.orgId()
        var since = session.lastRev()
        // At most 50 pages per run; any remainder is fetched by the next run, which starts from
        // the saved revision.
        repeat(50) {
            val pull = api.pull(since)
            applyPull(pull, orgId)
            val newRev = pull.getLong("rev")
            // The revision only moves forward, so a smaller rev from the server never rewinds it.
            if (newRev > since) since = newRev
            // Saved after each page, so an error on a later page keeps the pages already applied.
            session.setLastRev(since)
            // This return leaves pullAll itself, because repeat is inline.
            if (!pull.optBoolean("more", false)) return
        }
    }

    private suspend fun applyPull(j: JSONObject, orgId: Long) {
        // warehouses
        j.optJSONArray("warehouses")?.let { arr ->
            val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                // Optional text fields go through text so that JSON null becomes an empty string.
                Warehouse(
                    id = it.getString("id"), orgId = orgId, name = it.getString("name"),
                    location = text(it, "location"), memo = text(it, "memo"),
                    updatedAt = ms(it.optString("updatedAt")), deletedAt = nullableMs(it, "deletedAt"),
                )
            }
            db.warehouseDao().upsertAll(list)
        }
        // partners
        j.optJSONArray("partners")?.let { arr ->
            val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                Partner(
                    id = it.getString("id"), orgId = orgId, name = it.getString("name"),
                    type = try { PartnerType.valueOf(it.optString("type", "BOTH")) } catch (_: Throwable) { PartnerType.BOTH },
                    phone = text(it, "phone"), memo = text(it, "memo"),
                    updatedAt = ms(it.optString("updatedAt")), deletedAt = nullableMs(it, "deletedAt"),
                )
            }
            db.partnerDao().upsertAll(list)
        }
        // items
        j.optJSONArray("items")?.let { arr ->
            val list = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                Item(
                    id = it.getString("id"), orgId = orgId,
                    barcode = it.optString("barcode").takeIf { b -> b.isNotBlank() && b != "null" },
                    name = it.getString("name"), unit = text(it, "unit", "BOX"),
                    updatedAt = ms(it.optString("updatedAt")), deletedAt = nullableMs(it, "deletedAt"),
                )
            }
            db.itemDao().upsertAll(list)
        }
        // txs + lines
        j.optJSONArray("txs")?.let { arr ->
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                val tx = StockTx(
                    id = t.getString("id"), orgId = orgId, warehouseId = t.getString("warehouseId"),
                    type = try { TxType.valueOf(t.getString("type")) } catch (_: Throwable) { TxType.IN },
                    partnerId = t.optString("partnerId").takeIf { p -> p.isNotBlank() && p != "null" },
                    partnerName = text(t, "partnerName"),
                    txDate = ms(t.optString("txDate")), memo = text(t, "memo"),
                    createdByName = t.optString("createdByName").takeIf { c -> c.isNotBlank() && c != "null" },
                    updatedAt = ms(t.optString("updatedAt")), deletedAt = nullableMs(t, "deletedAt"),
                )
                // seq records each line's position in the server array; a transaction with no
                // lines array is saved with an empty list.
                val lineList: List<StockTxLine> = t.optJSONArray("lines")?.let { la ->
                    (0 until la.length()).map { la.getJSONObject(it) }.mapIndexed { idx, l ->
                        StockTxLine(
                            id = l.getString("id"), txId = tx.id, itemId = l.getString("itemId"), qty = l.getInt("qty"),
                            source = try { LineSource.valueOf(l.optString("source", "MANUAL")) } catch (_: Throwable) { LineSource.MANUAL },
                            seq = idx,
                        )
                    }
                } ?: emptyList()
                // Each transaction is saved together with its lines, one at a time.
                db.stockTxDao().saveTx(tx, lineList)
            }
        }
        // rev 처리는 호출부
    }

    /** 로컬 변경을 대기 큐에 저장(같은 엔티티의 이전 대기 변경은 대체). */
    suspend fun enqueue(entity: String, op: String, entityId: String, data: JSONObject, updatedAt: Long) {
        // Deleting first leaves at most one pending row per entity and id, so two quick edits push
        // only the second.
        db.pendingDao().deleteFor(entity, entityId)
        db.pendingDao().insert(
            PendingChange(entity = entity, op = op, entityId = entityId, json = data.toString(), updatedAt = updatedAt),
        )
    }

    companion object {
        /**
         * ISO_INSTANT writes UTC with a trailing Z.
         */
        private val fmt = DateTimeFormatter.ISO_INSTANT

        fun iso(ms: Long): String = fmt.format(Instant.ofEpochMilli(ms))

        /**
         * An offset date-time is tried first, then a plain instant, and the current time is used
         * if neither parses; the fallback parse is evaluated even when the first succeeds.
         */
        fun ms(iso: String): Long =
            runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }
                .getOrDefault(runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(System.currentTimeMillis()))

        /**
         * isNull is true both for a missing key and for JSON null.
         */
        private fun nullableMs(j: JSONObject, key: String): Long? =
            if (j.isNull(key)) null else ms(j.getString(key))

        /** A missing key or JSON null gives the fallback, not the text "null". */
        private fun text(j: JSONObject, key: String, fallback: String = ""): String =
            if (j.isNull(key)) fallback else j.optString(key)

        fun schedulePeriodic(context: Context) {
            // Runs every 15 minutes, and only while a network connection is available.
            val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an existing schedule in place, so calling this on every start does not
            // restart the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "boxon-sync",
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }
    }
}
