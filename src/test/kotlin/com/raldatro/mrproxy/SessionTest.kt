package com.raldatro.mrproxy

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.raldatro.mrproxy.data.Api
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Start, sign-in, registration and the server setting, driven through the screens. */
@RunWith(AndroidJUnit4::class)
class SessionTest : AppHarness() {
    /**
     * Signing in through Api saves the session, so the first launch goes straight home. A
     * corrupted token is refused on the next launch, which returns to login and clears the stored
     * session.
     */
    @Test fun storedSessionOpensHomeAndARefusedOneReturnsToLogin() {
        serve(withAlice())
        runBlocking { Api(store).login("alice", "secret1") }
        val app = launch()
        waitFor("一键连接")
        app.close()
        store.token = "not-a-token"
        launch()
        waitFor("欢迎回来")
        assertTrue(!store.isLoggedIn)
    }

    /**
     * popup_id points at notice 3. After dismissing it, the relaunch settles so the background
     * notice fetch can finish before the dialog's absence is checked.
     */
    @Test fun popupNoticeShowsOnceAndItsDismissalIsRemembered() {
        serve(JSONObject().put("notices", JSONArray().put(notice(3, "维护通知", popup = true))).put("popup_id", 3))
        val app = launch()
        click("我知道了")
        gone("维护通知")
        app.close()
        launch()
        waitFor("欢迎回来")
        settle()
        rule.onNodeWithText("维护通知").assertDoesNotExist()
    }

    /**
     * notice_popup set to 0 suppresses the dialog even though notice 3 is marked popup and named
     * by popup_id.
     */
    @Test fun popupSwitchedOffByTheServerShowsNoDialog() {
        serve(JSONObject().put("notice_popup", 0).put("notices", JSONArray().put(notice(3, "维护通知", popup = true))).put("popup_id", 3))
        launch()
        waitFor("欢迎回来")
        settle()
        rule.onNodeWithText("维护通知").assertDoesNotExist()
    }

    /**
     * The server's own error text reaches the screen. The stored username is only checked after
     * the second, successful attempt.
     */
    @Test fun wrongPasswordShowsTheServersErrorThenTheRightOneSignsIn() {
        serve(withAlice())
        launch()
        waitFor("欢迎回来")
        type("用户名", "alice"); type("密码", "wrong12")
        click("登录")
        waitFor("用户名或密码错误")
        type("密码", "secret1")
        click("登录")
        waitFor("一键连接")
        assertEquals("alice", store.username)
    }

    /**
     * A mismatched confirmation shows its error and keeps the button disabled. Matching passwords
     * still leave it disabled until an invite code is given, because invite_required is 1. The new
     * account's limit is default_limit_gb, 20, in bytes.
     */
    @Test fun registrationChecksConfirmationAndInviteAndShowsPerks() {
        serve(JSONObject().put("invite_required", 1).put("invites", JSONArray().put("INV-1"))
            .put("default_days", 7).put("default_limit_gb", 20))
        launch()
        click("立即注册", substring = true)
        waitFor("注册即赠 7 天 · 20 GB 流量")
        type("用户名", "bob"); type("密码", "secret1"); type("确认密码", "secret2")
        waitFor("两次输入的密码不一致")
        rule.onNodeWithText("注册并登录").assertIsNotEnabled()
        type("确认密码", "secret1")
        gone("两次输入的密码不一致")
        rule.onNodeWithText("注册并登录").assertIsNotEnabled()
        type("邀请码", "INV-1")
        rule.onNodeWithText("注册并登录").assertIsEnabled()
        click("注册并登录")
        waitFor("一键连接")
        assertEquals(20 * GIB, server.account("bob")!!.trafficLimit)
    }

    /**
     * With register_enabled 0, the notice replaces the 立即注册 link.
     */
    @Test fun closedRegistrationShowsItsNotice() {
        serve(JSONObject().put("register_enabled", 0))
        launch()
        waitFor("注册通道已关闭，请联系管理员开通")
        rule.onNodeWithText("立即注册", substring = true).assertDoesNotExist()
    }

    /**
     * Nothing answers on localhost:9, so the first login fails with the network error. The address
     * set through the dialog is stored, and the second login uses it.
     */
    @Test fun serverAddressSetOnTheLoginScreenIsUsed() {
        serve(withAlice())
        val url = store.apiBase
        store.apiBase = "http://localhost:9"
        launch()
        waitFor("欢迎回来")
        type("用户名", "alice"); type("密码", "secret1")
        click("登录")
        waitFor("网络不可用", substring = true)
        click("服务器：http://localhost:9")
        type("服务器地址", url)
        click("确定")
        waitFor("服务器：$url")
        click("登录")
        waitFor("一键连接")
        assertEquals(url, store.apiBase)
    }
}
