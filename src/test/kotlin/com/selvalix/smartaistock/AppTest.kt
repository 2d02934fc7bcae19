package com.selvalix.smartaistock

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.URI
import kotlinx.coroutines.runBlocking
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

/** The app from its start (SmartAiStockApp, then MainActivity), signed out, against the stubs. */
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

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule(MainActivity::class.java, effectContext = StandardTestDispatcher())

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    fun waitText(text: String) = rule.waitUntil(10_000) { has(text) }
    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun screenTexts(): List<String> = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** Signs up a new owner through the app's repository; returns the e-mail. */
    fun signUp(orgName: String? = "테스트상사", invite: String? = null, name: String = "김테스트"): String {
        val email = "u${System.nanoTime()}@test.kr"
        runBlocking { app.repo.signUp(email, name, "secret1", orgName, invite) }
        return email
    }
}
