package com.selvalix.smartaistock.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selvalix.smartaistock.appContainer

/**
 * WorkManager 백그라운드 동기화.
 * 오류가 없거나 로그인 관련 오류면 성공, 그 외 오류는 재시도.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // A null result means the sync had no error.
        val err = applicationContext.appContainer.sync.syncNow()
        // 로그인 관련 오류는 재시도로 복구되지 않으므로 성공 처리. 그 외 실패만 재시도.
        return when {
            // Matched by message text, so rewording login errors changes retry behaviour.
            err == null || err.contains("로그인") -> Result.success()
            else -> Result.retry()
        }
    }
}
