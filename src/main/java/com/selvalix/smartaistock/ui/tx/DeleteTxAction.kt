/*
 * Deletes transaction txId via the repository; onDone gets a fixed message only if that call
 * returns normally.
 */
package com.selvalix.smartaistock.ui.tx

import com.selvalix.smartaistock.data.StockRepository

class DeleteTxAction(private val repo: StockRepository, private val txId: String, private val onDone: (String) -> Unit) {
    suspend fun run() {
        repo.deleteTx(txId)
        onDone("전표를 삭제했습니다.")
    }
}
