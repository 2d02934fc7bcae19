/*
 * Reads and writes stock transactions, each a header row in stock_tx plus item lines in
 * stock_tx_line. Writes go through saveTx, which swaps a transaction's whole line set at once, and
 * softDelete, which only stamps deletedAt. The balance and summary queries skip stamped headers
 * and use 'ALL' as a wildcard for the warehouse or type filters.
 */
package com.selvalix.smartaistock.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface StockTxDao {

    // ── 저장: 헤더 + 라인을 한 트랜잭션으로 ────────────────────────
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTx(tx: StockTx)

    /**
     * Uses the default abort strategy, so a line id that already exists makes the insert fail.
     */
    @Insert
    suspend fun insertLines(lines: List<StockTxLine>)

    @Query("DELETE FROM stock_tx_line WHERE txId = :txId")
    suspend fun deleteLines(txId: String)

    /**
     * Runs as one transaction, so the header and its lines are saved together or not at all.
     */
    @Transaction
    suspend fun saveTx(tx: StockTx, lines: List<StockTxLine>) {
        upsertTx(tx)
        // Removes the previous lines first; without this an edit would keep the old lines next to
        // the new ones.
        deleteLines(tx.id)
        // Forces every line onto this header's id and renumbers seq from 0 in list order, which is
        // the order the line queries sort by.
        insertLines(lines.mapIndexed { i, l -> l.copy(txId = tx.id, seq = i) })
    }

    /**
     * Keeps the row; the balance and summary queries leave it out through their deletedAt IS NULL
     * filters.
     */
    @Query("UPDATE stock_tx SET deletedAt = :at, updatedAt = :at WHERE id = :id")
    suspend fun softDelete(id: String, at: Long)

    // ── 재고 잔액: 헤더 부호 × 라인 수량 (OUT/ADJ 은 음수) ──────────
    @Query(
        """
        SELECT i.id AS itemId, i.name AS itemName, i.barcode AS barcode,
               i.unit AS unit, w.id AS warehouseId, w.name AS warehouseName,
               -SUM(CASE WHEN t.type='IN' THEN -l.qty ELSE l.qty END) AS qty
        FROM stock_tx_line l
        JOIN stock_tx t ON t.id = l.txId AND t.deletedAt IS NULL
        JOIN items i ON i.id = l.itemId
        JOIN warehouses w ON w.id = t.warehouseId
        WHERE t.orgId = :orgId
          AND (:warehouseId = 'ALL' OR t.warehouseId = :warehouseId)
        GROUP BY l.itemId, t.warehouseId
        ORDER BY i.name
        """
    )
    /**
     * IN lines add their qty and every other type subtracts it, per item and warehouse: IN 10 and
     * OUT 3 give -SUM(-10 + 3) = 7.
     */
    fun observeBalances(orgId: Long, warehouseId: String): Flow<List<StockBalance>>

    // ── 입출고 내역 (품목 제외 요약, 최신순) ────────────────────────
    @Query(
        """
        SELECT t.id AS id, t.type AS type, t.txDate AS txDate, w.name AS warehouseName,
               t.partnerName AS partnerName, t.memo AS memo,
               COUNT(l.id) AS lineCount, -SUM(CASE WHEN t.type='IN' THEN -l.qty ELSE l.qty END) AS totalQty
        FROM stock_tx t
        JOIN warehouses w ON w.id = t.warehouseId
        LEFT JOIN stock_tx_line l ON l.txId = t.id
        WHERE t.orgId = :orgId AND t.deletedAt IS NULL
          AND (:warehouseId = 'ALL' OR t.warehouseId = :warehouseId)
          AND (:type = 'ALL' OR t.type = :type)
        GROUP BY t.id
        ORDER BY t.txDate DESC
        """
    )
    /**
     * The LEFT JOIN keeps a header that has no lines, with a lineCount of 0.
     */
    fun observeSummaries(orgId: Long, warehouseId: String, type: String): Flow<List<TxSummary>>

    // ── 수정 로드 ───────────────────────────────────────────────────
    @Query("SELECT * FROM stock_tx WHERE id = :id")
    suspend fun findTx(id: String): StockTx?

    @Query("SELECT * FROM stock_tx_line WHERE txId = :txId ORDER BY seq")
    suspend fun lines(txId: String): List<StockTxLine>

    // ── 상세 시트 ───────────────────────────────────────────────────
    @Query(
        """
        SELECT l.id AS id, l.itemId AS itemId, i.name AS itemName, i.barcode AS barcode,
               i.unit AS unit, l.qty AS qty, l.source AS source, l.seq AS seq
        FROM stock_tx_line l JOIN items i ON i.id = l.itemId
        WHERE l.txId = :txId ORDER BY l.seq
        """
    )
    /**
     * The inner join on items drops any line whose item row is missing.
     */
    suspend fun lineDetails(txId: String): List<TxLineDetail>
}
