package com.raldatro.mrproxy

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.stubs.ApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts the API stand-in, points the app's server setting at it, and drives MainActivity. */
abstract class AppHarness {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: ApiServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val store: AuthStore get() = AuthStore(context)

    @Before fun resetProxyManager() {
        ProxyManager.markIdle(); ProxyManager.profile = null; ProxyManager.logs.clear()
    }

    @After fun stopAll() {
        scenario?.close()
        if (::server.isInitialized) server.stop()
    }

    fun serve(config: String = "{}"): ApiServer = serve(JSONObject(config))

    fun serve(config: JSONObject): ApiServer {
        server = ApiServer(config)
        store.apiBase = server.start()
        return server
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    fun waitFor(text: String, timeoutMs: Long = 10_000, substring: Boolean = false): SemanticsNodeInteraction {
        rule.waitUntil(timeoutMs) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text, substring)[0]
    }

    fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    fun click(text: String) = waitFor(text).performClick()

    /** A seeded account, the app launched and signed in through the login screen, at HOME. */
    fun loginAs(user: String = "alice", password: String = "secret1") {
        launch()
        waitFor("欢迎回来")
        type("用户名", user); type("密码", password)
        click("登录")
        waitFor("一键连接")
    }
}
