/*
 * Persists the signed-in user, their organization, auth tokens, the incremental sync cursor, a
 * device id and an API key in one preferences DataStore. Readers either observe a key as a Flow or
 * take one snapshot with first(), and writers change several keys inside a single edit
 * transaction. A usable session appears only after both setAuth and setOrg have stored values, and
 * clearAuth removes it again. Switching organization through setOrg resets the sync cursor.
 */
package com.selvalix.smartaistock.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Extension delegate backing every SessionStore, so all instances read and write the same
 * "session" preferences file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore("session")

/**
 * 인증 세션 + 조직 + 동기화 커서를 DataStore 로 보관합니다.
 */
class SessionStore(private val context: Context) {

    data class Session(
        val userId: Long,
        val email: String,
        val name: String,
        val orgId: Long,
        val orgName: String,
        val role: String,
        val inviteCode: String?,            // 초대 코드 (없으면 null)
    )

    private object K {
        val userId    = longPreferencesKey("user_id")
        val email     = stringPreferencesKey("user_email")
        val name      = stringPreferencesKey("user_name")
        val orgId     = longPreferencesKey("org_id")
        val orgName   = stringPreferencesKey("org_name")
        val role      = stringPreferencesKey("org_role")
        val invite    = stringPreferencesKey("org_invite")
        val access    = stringPreferencesKey("access_token")
        val refresh   = stringPreferencesKey("refresh_token")
        val lastRev   = longPreferencesKey("last_rev")
        val lastSync  = longPreferencesKey("last_sync_at")
        val deviceId  = stringPreferencesKey("device_id")
        val apiKey    = stringPreferencesKey("claude_api_key")
    }

    val userId: Flow<Long?> = context.dataStore.data.map { it[K.userId] }

    // Emits null until a user id, a non-blank access token and a positive org id are all present;
    // right after setAuth, with org id still missing (read as 0), this stays null. Missing text
    // fields become empty strings and role defaults to worker.
    val session: Flow<Session?> = context.dataStore.data.map { p ->
        val uid = p[K.userId]; val at = p[K.access]; val org = p[K.orgId] ?: 0L
        if (uid == null || at.isNullOrBlank() || org <= 0L) null
        else Session(uid, p[K.email].orEmpty(), p[K.name].orEmpty(), org,
            p[K.orgName].orEmpty(), p[K.role] ?: "worker", p[K.invite])
    }

    val apiKey: Flow<String> = context.dataStore.data.map { it[K.apiKey].orEmpty() }

    val lastSyncAt: Flow<Long?> = context.dataStore.data.map { it[K.lastSync] }

    suspend fun current(): Session? = session.first()

    suspend fun accessToken(): String? = context.dataStore.data.first()[K.access]
    suspend fun refreshToken(): String? = context.dataStore.data.first()[K.refresh]

    /** 0 이면 조직 미참여. */
    suspend fun orgId(): Long = context.dataStore.data.first()[K.orgId] ?: 0L

    // Reads 0 when no cursor is stored, which is also the value setOrg writes after an
    // organization change.
    suspend fun lastRev(): Long = context.dataStore.data.first()[K.lastRev] ?: 0L

    suspend fun currentApiKey(): String = apiKey.first()

    /** 기기 고유 id — 최초 1회 생성 후 고정. */
    suspend fun deviceId(): String {
        // Returns the stored id if there is one; otherwise builds one such as android- followed by
        // the first 8 characters of a random UUID, then saves it.
        context.dataStore.data.first()[K.deviceId]?.let { return it }
        val fresh = "android-" + UUID.randomUUID().toString().take(8)
        context.dataStore.edit { it[K.deviceId] = fresh }
        return fresh
    }

    /** 사용자 정보 + 토큰 저장. */
    suspend fun setAuth(userId: Long, email: String, name: String, access: String, refresh: String): Preferences =
        context.dataStore.edit {
            it[K.userId] = userId; it[K.email] = email; it[K.name] = name
            it[K.access] = access; it[K.refresh] = refresh
        }

    /** 토큰만 덮어씀. */
    suspend fun setTokens(access: String, refresh: String): Preferences =
        context.dataStore.edit { it[K.access] = access; it[K.refresh] = refresh }

    /** 조직 정보 저장. 조직이 바뀌면 증분 커서를 0 으로 리셋. */
    suspend fun setOrg(orgId: Long, orgName: String, role: String, inviteCode: String?): Preferences =
        context.dataStore.edit {
            // On a first call no org id is stored, so null differs from orgId and this counts as a
            // change.
            val changed = it[K.orgId] != orgId
            it[K.orgId] = orgId; it[K.orgName] = orgName; it[K.role] = role
            if (inviteCode != null) it[K.invite] = inviteCode else it.remove(K.invite)
            // Resetting the cursor and dropping the sync time makes the next sync for the new
            // organization start from revision 0.
            if (changed) { it[K.lastRev] = 0L; it.remove(K.lastSync) }
        }

    // Saves the cursor together with the current wall-clock time in milliseconds, which lastSyncAt
    // then emits.
    suspend fun setLastRev(rev: Long): Preferences =
        context.dataStore.edit { it[K.lastRev] = rev; it[K.lastSync] = System.currentTimeMillis() }

    // Surrounding whitespace is trimmed before storing, so a pasted key with a trailing newline is
    // saved without it.
    suspend fun setApiKey(key: String): Preferences =
        context.dataStore.edit { it[K.apiKey] = key.trim() }

    /** 로그아웃 — 인증·조직·동기화 키를 지운다 (기기 id 와 API 키는 유지). */
    suspend fun clearAuth(): Preferences =
        context.dataStore.edit {
            // Device id and API key are not in this list, so both survive a logout.
            listOf(K.userId, K.email, K.name, K.orgId, K.orgName, K.role,
                   K.invite, K.access, K.refresh, K.lastRev, K.lastSync)
                .forEach { k -> it.remove(k) }
        }
}
