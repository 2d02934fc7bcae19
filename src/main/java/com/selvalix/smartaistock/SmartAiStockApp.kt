package com.selvalix.smartaistock

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.selvalix.smartaistock.ai.BoxCountAnalyzer
import com.selvalix.smartaistock.data.AppDatabase
import com.selvalix.smartaistock.data.SessionStore
import com.selvalix.smartaistock.data.StockRepository
import com.selvalix.smartaistock.net.BoxonApi
import com.selvalix.smartaistock.sync.SyncManager

/** 매우 가벼운 수동 DI 컨테이너 (Hilt 없이) */
class SmartAiStockApp : Application(), Configuration.Provider {
    lateinit var session: SessionStore
        private set
    lateinit var api: BoxonApi
        private set
    lateinit var sync: SyncManager
        private set
    lateinit var repo: StockRepository
        private set
    lateinit var analyzer: BoxCountAnalyzer
        private set

    // WorkManager asks for its configuration on first use (no manifest merger brings its initializer).
    // The default process is named, because under Robolectric applicationInfo.processName is null and
    // WorkManager would otherwise take this for a secondary process and never start any work.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setDefaultProcessName(packageName).build()

    override fun onCreate() {
        super.onCreate()
        session = SessionStore(this)
        val db = AppDatabase.build(this)
        // Build order matters: each object takes the ones created before it, so session and db
        // must exist first.
        // The sync server's base URL comes from the boxon.baseUrl setting; unset keeps BoxonApi's default.
        api = System.getProperty("boxon.baseUrl")?.let { BoxonApi(session, it) } ?: BoxonApi(session)
        sync = SyncManager(db, session, api)
        repo = StockRepository(db, session, api, sync)
        analyzer = BoxCountAnalyzer(session)
        // Periodic sync is scheduled on every process start, once all dependencies exist.
        SyncManager.schedulePeriodic(this)
    }
}

/**
 * Throws ClassCastException unless SmartAiStockApp is the declared application class.
 */
val Context.appContainer get() = applicationContext as SmartAiStockApp
