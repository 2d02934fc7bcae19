package com.selvalix.smartaistock

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.selvalix.smartaistock.data.Warehouse
import com.selvalix.smartaistock.sync.SyncWorker
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2, 3, 4 (sign-up, invite, log-in), 14 (sync) and 15 (background sync). */
class AuthSyncTest : AppTest() {
    override val effectContext: CoroutineContext get() = EmptyCoroutineContext // sign-up, log-in, log-out
    private val session get() = runBlocking { app.session.current() }
    private fun button(label: String) = rule.onNodeWithText(label)
    private fun hasDesc(d: String) = rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty()
    private fun openSignUp() { waitText("이메일로 회원가입"); click("이메일로 회원가입 · 초대 코드로 참여"); waitText("조직 만들고 시작") }

    @Test
    fun signUpNewOrgOpensHomeAsOwner() {
        openSignUp()
        listOf("o${System.nanoTime()}@test.kr", "김주인", "새상사", "abc12").forEachIndexed(::type)
        waitText("비밀번호는 6자 이상 입력하세요.")
        button("조직 만들고 시작").assertIsNotEnabled()
        type(3, "abc123"); type(4, "abc124")
        waitText("비밀번호가 서로 다릅니다.")
        assertTrue(!has("6자 이상 입력하세요."))
        button("조직 만들고 시작").assertIsNotEnabled()
        type(4, "abc123")
        button("조직 만들고 시작").assertIsEnabled(); press("조직 만들고 시작")
        waitText("재고현황")
        assertEquals("owner" to "새상사", session!!.let { it.role to it.orgName })
    }

    @Test
    fun signUpWithInviteCodeJoinsAsWorker() {
        val org = account("초대상사").orgs.single()
        openSignUp(); click("초대 코드로 참여"); waitText("참여하기")
        listOf("w${System.nanoTime()}@test.kr", "이작업", org.inviteCode!!.take(5).lowercase(), "abc123", "abc123").forEachIndexed(::type)
        button("참여하기").assertIsNotEnabled() // a code needs 6+ characters
        type(2, org.inviteCode!!.lowercase())
        rule.onAllNodes(hasSetTextAction())[2].assert(hasText(org.inviteCode!!))
        button("참여하기").assertIsEnabled(); press("참여하기")
        waitText("재고현황")
        assertEquals(org.id to "worker", session!!.let { it.orgId to it.role })
    }

    @Test
    fun loginShowsServerMessageUnderPasswordThenOpensHome() {
        val email = account().email
        waitText("이메일로 회원가입")
        type(0, email); type(1, "wrong-pw"); click("로그인")
        val msg = "이메일 또는 비밀번호가 올바르지 않습니다."
        waitText(msg)
        val pw = rule.onAllNodes(hasSetTextAction())[1].getBoundsInRoot()
        assertTrue(rule.onNodeWithText(msg).getBoundsInRoot().top >= pw.bottom)
        type(1, "secret1"); click("로그인")
        waitText("재고현황")
        assertEquals(email, session!!.email)
    }

    /** Writes are queued and pushed, pulled by another account; expired tokens are refreshed once and retried. */
    @Test
    fun warehouseReachesOtherAccountThroughRefreshAndRetry() {
        val a = account("동기상사"); val org = a.orgs.single()
        val b = account(null, org.inviteCode)
        // Every token is issued expired: the call after a refresh fails again, and the sync reports it.
        System.setProperty("boxon.accessTtlSeconds", "-1")
        try {
            runBlocking {
                app.repo.login(a.email, "secret1")
                app.repo.saveWarehouse(Warehouse(orgId = org.id, name = "동기창고"))
            }
            waitText("재고현황"); rule.waitForIdle()
            rule.waitUntil(10_000) { hasDesc("동기화 오류") }
            Thread.sleep(500) // lets any sync already requested end (failing) before tokens work again
            rule.waitForIdle()
            assertTrue(has("미전송 1") && hasDesc("동기화 오류"))
        } finally {
            System.clearProperty("boxon.accessTtlSeconds")
        }
        rule.onNodeWithContentDescription("동기화 오류").performClick()
        // The retry refreshes the token, pushes the queue and clears the error.
        rule.waitUntil(10_000) { !has("미전송") && !hasDesc("동기화 오류") }
        runBlocking { app.repo.logout(); app.repo.login(b.email, "secret1") }
        rule.waitUntil(10_000) { session?.email == b.email }
        openTab("창고"); waitText("동기창고")
    }

    /** SyncWorker: success without error and on a login error, retry on any other error. */
    @Test
    fun syncWorkerRetriesOnlyOnNonLoginErrors() {
        val wm = WorkManager.getInstance(app)
        assertTrue(wm.getWorkInfosForUniqueWork("boxon-sync").get().any { it.state != WorkInfo.State.CANCELLED })
        fun run(): WorkInfo {
            val req = OneTimeWorkRequestBuilder<SyncWorker>().build()
            wm.enqueue(req)
            var info: WorkInfo? = null
            rule.waitUntil(10_000) {
                rule.waitForIdle() // the worker starts on the main looper
                info = wm.getWorkInfoById(req.id).get()
                info!!.state == WorkInfo.State.SUCCEEDED || info!!.runAttemptCount >= 1 && info!!.state == WorkInfo.State.ENQUEUED
            }
            wm.cancelWorkById(req.id)
            return info!!
        }
        assertEquals(WorkInfo.State.SUCCEEDED, run().state) // signed out: "로그인이 필요합니다."
        // Tokens and org without a user: the app stays on the login screen while the worker syncs.
        val a = account(); val org = a.orgs.single()
        runBlocking { app.session.setTokens(a.accessToken, a.refreshToken); app.session.setOrg(org.id, org.name, org.role, null) }
        assertEquals(WorkInfo.State.SUCCEEDED, run().state)
        runBlocking { app.session.setOrg(org.id + 1000, "남의조직", "owner", null) } // the server answers 403
        assertEquals(WorkInfo.State.ENQUEUED, run().state)
    }
}
