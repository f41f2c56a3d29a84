package com.raldatro.mrproxy

import android.content.Context
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.stubs.ApiServer
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule

const val GIB = 1024L * 1024 * 1024

/** Starts the API stand-in, points the app's server setting at it, and drives MainActivity. */
abstract class AppHarness {
    // The app's coroutines go on on the test's main thread, as they do on the device's (the default
    // test dispatcher would go on on the IO thread that finished a request).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    lateinit var server: ApiServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val store: AuthStore get() = AuthStore(context)

    @Before fun resetProxyManager() {
        // ProxyManager outlives a test here (one JVM); on a device it lives as long as the app.
        ProxyManager.markIdle(); ProxyManager.updateLatency(-1); ProxyManager.profile = null; ProxyManager.logs.clear()
    }

    @After fun stopAll() {
        scenario?.close()
        if (::server.isInitialized) server.stop()
    }

    /** A server holding alice (secret1, nickname 爱丽丝, 1 GiB of 10 GiB used, expires 2030-01-01). */
    fun withAlice(config: JSONObject = JSONObject()): JSONObject = config.put("users", JSONArray().put(JSONObject()
        .put("username", "alice").put("password", "secret1").put("nickname", "爱丽丝")
        .put("expire_at", 1893456000L).put("traffic_limit", 10 * GIB).put("traffic_used", GIB)))

    fun notice(id: Long, title: String, popup: Boolean = false): JSONObject =
        JSONObject().put("id", id).put("title", title).put("content", "$title 的内容").put("level", "info").put("popup", popup)

    fun serve(config: JSONObject = JSONObject()): ApiServer {
        server = ApiServer(config)
        store.apiBase = server.start()
        return server
    }

    /** Lets the app's background requests finish, then the screen settle. */
    fun settle(ms: Long = 1500) { Thread.sleep(ms); rule.waitForIdle() }

    fun scenarioActivity(block: (MainActivity) -> Unit) = scenario!!.onActivity(block)

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitFor(text: String, timeoutMs: Long = 10_000, substring: Boolean = false): SemanticsNodeInteraction {
        try {
            rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("\"$text\" not shown; the screen holds:\n" + rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
        }
        return rule.onAllNodesWithText(text, substring)[0]
    }

    /** Sets a field's text through its semantics, without focus (a focused field in a dialog never idles here). */
    fun type(label: String, text: String) =
        rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }

    fun gone(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    /** Clicks an enabled node through its click action (on the small test screen the floating bottom bar covers some rows). */
    fun click(text: String, substring: Boolean = false) =
        waitFor(text, substring = substring).assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)

    /** A seeded account, the app launched and signed in through the login screen, at HOME. */
    fun loginAs(user: String = "alice", password: String = "secret1") {
        if (scenario == null) launch()
        waitFor("欢迎回来")
        type("用户名", user); type("密码", password)
        click("登录")
        waitFor("一键连接")
    }
}
