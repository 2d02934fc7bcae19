package com.selvalix.smartaistock

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.selvalix.smartaistock.sync.SyncManager
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 13: the settings screen, opened from home's 설정 icon. */
class SettingsTest : AppTest() {
    override val effectContext: CoroutineContext get() = EmptyCoroutineContext // sign-up, log-in, log-out
    private fun openSettings() {
        waitText("재고현황")
        rule.onNodeWithContentDescription("설정").performClick()
        waitText("현재") // the org list has loaded, after the saved key
    }
    private fun back() { rule.onNodeWithContentDescription("뒤로").performClick(); waitText("재고현황") }
    private fun keyField() = rule.onAllNodes(hasSetTextAction())[1]

    /** The key is saved trimmed, shown hidden on return, kept by SessionStore across log-out. */
    @Test
    fun apiKeyIsSavedHiddenAndKeptAfterLogout() {
        signUp()
        openSettings()
        type(1, "  sk-ant-test-123  "); press("키 저장")
        waitText("API 키를 기기에 저장했습니다.")
        back(); openSettings()
        assertEquals("\u2022".repeat(15), keyField().fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        rule.onNodeWithContentDescription("키 표시").performSemanticsAction(SemanticsActions.OnClick)
        keyField().assert(hasText("sk-ant-test-123"))
        press("로그아웃")
        waitText("이메일로 회원가입")
        assertNull(runBlocking { app.session.current() })
        assertEquals("sk-ant-test-123", runBlocking { app.session.currentApiKey() })
    }

    /** Joining by code lists the org and switches to it; a row switches back; a wrong code shows the server's message. */
    @Test
    fun joinOrgByCodeAndSwitchBetweenOrgs() {
        val other = account("지점상사"); val org = other.orgs.single()
        // The other org's owner has a warehouse on the server (tokens without a user keep the app signed out).
        runBlocking {
            app.session.setTokens(other.accessToken, other.refreshToken); app.session.setOrg(org.id, org.name, org.role, null)
            val w = JSONObject().put("id", "w-branch-${org.id}").put("name", "지점창고")
            app.api.push(JSONArray().put(JSONObject().put("entity", "warehouse").put("op", "upsert").put("data", w)
                .put("updatedAt", SyncManager.iso(System.currentTimeMillis()))))
            app.session.clearAuth()
        }
        signUp("본사상사")
        openSettings()
        type(0, "NOPE99"); press("초대 코드로 참여")
        waitText("초대 코드를 찾을 수 없습니다.")
        type(0, org.inviteCode!!.lowercase()); press("초대 코드로 참여")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("지점상사").fetchSemanticsNodes().isNotEmpty() } // its row in the list
        assertEquals(org.id, runBlocking { app.session.current()?.orgId })
        back(); openTab("창고"); waitText("지점창고")
        openSettings(); press("본사상사")
        rule.waitUntil(5_000) { runBlocking { app.session.current()?.orgName } == "본사상사" }
        back(); openTab("창고"); waitText("등록된 창고가 없습니다")
        assertTrue(!has("지점창고"))
    }
}
