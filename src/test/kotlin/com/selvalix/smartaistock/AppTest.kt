package com.selvalix.smartaistock

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.selvalix.smartaistock.net.BoxonApi
import java.net.URI
import kotlin.coroutines.CoroutineContext
import com.selvalix.smartaistock.data.AuthResult
import com.selvalix.smartaistock.data.Item
import com.selvalix.smartaistock.data.Warehouse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AnthropicStubServer
import stubs.BoxonStubServer

/** The stand-in servers, started once per JVM on the ports that the test settings name. */
object Stubs {
    init {
        // A second sandbox of the same JVM finds the ports taken and uses the running servers.
        runCatching { BoxonStubServer.start(URI(System.getProperty("boxon.baseUrl")).port) }
        runCatching { AnthropicStubServer.start(URI(System.getProperty("anthropic.baseUrl")).port) }
    }
    fun ensure() = Unit
}

/**
 * The app from its start (SmartAiStockApp, then MainActivity), signed out, against the stubs.
 * After a test has typed into a text field, the next test of the same JVM never gets Compose idle,
 * so surefire runs each test class in a JVM of its own; a class holds one test that types.
 * (Seen with the TestDispatcher effect context; under EmptyCoroutineContext, see effectContext, tests
 * that type run one after another in one JVM.)
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    val app: SmartAiStockApp get() = RuntimeEnvironment.getApplication() as SmartAiStockApp

    // The DataStore delegate outlives a test's Application, so each test starts signed out.
    @get:Rule(order = 0)
    val reset = object : ExternalResource() {
        override fun before() {
            Stubs.ensure()
            runBlocking { app.session.clearAuth(); app.session.setApiKey("") }
        }
    }

    /**
     * The compose rule's effect context (README "Traps seen"). Under a TestDispatcher, a UI coroutine that
     * reads DataStore inside withContext(Dispatchers.IO) (BoxonApi.signUp/login/logout) fails with "Flow
     * invariant is violated"; classes driving those screens override this with EmptyCoroutineContext.
     */
    protected open val effectContext: CoroutineContext get() = StandardTestDispatcher()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule(MainActivity::class.java, effectContext = effectContext)

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitText(text: String) = rule.waitUntil(10_000) { has(text) }
    /** Clicks the first node with this text (a chip or tab comes before the cards). */
    fun click(text: String) = waitText(text).let { rule.onAllNodesWithText(text)[0].performClick() }

    /** Clicks a control that may lie below the 470dp window (sign-up, settings); performScrollTo loops there. */
    fun press(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /** Opens a home tab by its title (the app bar shows the title too). */
    fun openTab(title: String) = rule.onNode(hasText(title) and hasClickAction()).performClick()
    /** Replaces the text of the [i]-th text field on screen. */
    fun type(i: Int, text: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(text)
    /** The system back press (BackHandlers first). */
    fun pressBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    fun screenTexts(): List<String> = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Signs up a new owner through the app's repository; returns the e-mail. */
    fun signUp(orgName: String? = "테스트상사", invite: String? = null, name: String = "김테스트"): String {
        val email = "u${System.nanoTime()}@test.kr"
        val r = runBlocking { app.repo.signUp(email, name, "secret1", orgName, invite) }
        assertEquals(AuthResult.Ok, r)
        return email
    }

    /** Creates an account on the sync server without signing the app in (password "secret1"). */
    fun account(orgName: String? = "테스트상사", invite: String? = null, name: String = "김테스트"): BoxonApi.Auth =
        runBlocking { app.api.signUp("u${System.nanoTime()}@test.kr", name, "secret1", orgName, invite) }

    /** The signed-up user's org, set by [home]. */
    var org = 0L

    /** Signs up, stores warehouse 본창고 and the items (name to barcode), opens the 입출고 tab. */
    fun home(vararg items: Pair<String, String?>) {
        signUp()
        waitText("입출고")
        runBlocking {
            org = app.session.current()!!.orgId
            app.repo.saveWarehouse(Warehouse(orgId = org, name = "본창고"))
            items.forEach { (name, code) -> app.repo.saveItem(Item(orgId = org, name = name, barcode = code)) }
        }
        openTab("입출고")
    }

    /** The split FAB's 입고 half (the 입고 type chip comes before it in the tree). */
    fun newIn() {
        rule.onAllNodesWithText("입고").onLast().performClick()
        waitText("입고 전표")
    }

    /** 품목 추가 → the picker → [name]; back in the editor. */
    fun addLine(name: String) {
        click("품목 추가")
        waitText("품목 선택")
        click(name)
        rule.waitUntil(5_000) { !has("품목 선택") }
    }
}
