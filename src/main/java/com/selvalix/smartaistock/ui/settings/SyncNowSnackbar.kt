package com.selvalix.smartaistock.ui.settings

import androidx.compose.material3.SnackbarHostState
import com.selvalix.smartaistock.data.StockRepository

/**
 * 즉시 동기화 후 결과를 snackbar로 표시.
 *
 * repo.syncNow() 호출 → 결과 메시지 추출 → snackbar.showSnackbar.
 * - syncNow() null 반환 시 "동기화 완료" 기본 메시지 사용.
 */
suspend fun syncNowSnackbar(repo: StockRepository, snackbar: SnackbarHostState) {
    // A null result from syncNow falls back to the default completion message.
    val msg = repo.syncNow() ?: "동기화 완료"
    snackbar.showSnackbar(msg)
}
