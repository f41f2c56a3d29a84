package com.raldatro.mrproxy

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.raldatro.mrproxy.data.Api
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The 用户 tab and the screens it opens, and the bottom bar, driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
class UserTabTest : AppHarness() {
    /**
     * Three notices with ids 1 to 3, none of them a popup.
     */
    private fun notices() = JSONObject().put("notices", JSONArray().put(notice(1, "旧公告")).put(notice(2, "新功能")).put(notice(3, "节点扩容")))

    /**
     * With notice 1 already seen, the badge counts the 2 later ones. reportUsage adds 1 GiB on the
     * server, and only 刷新 brings the shown traffic from 1.00 to 2.00 GB.
     */
    @Test fun userTabShowsTheProfileSyncsItAndCountsUnreadNotices() {
        serve(withAlice(notices()))
        store.lastSeenNoticeId = 1
        loginAs()
        click("用户")
        waitFor("爱丽丝"); waitFor("账号 alice"); waitFor("到期时间 2030-01-01", substring = true)
        waitFor("流量 1.00 GB / 10.00 GB")
        waitFor("2")
        runBlocking { Api(store).reportUsage(GIB) }
        click("刷新")
        waitFor("账号信息已同步")
        waitFor("流量 2.00 GB / 10.00 GB")
    }

    @Test fun accountScreenChangesNicknameAndPasswordAfterItsLocalChecks() {
        serve(withAlice())
        loginAs()
        click("用户"); click("账号与安全")
        type("昵称", "小<爱>")
        click("保存昵称")
        waitFor("昵称包含不支持的字符")
        type("昵称", "小爱")
        click("保存昵称")
        waitFor("昵称已更新为 小爱")
        assertEquals("小爱", server.account("alice")!!.nickname)
        type("当前密码", "secret1")
        for ((new, confirm, error) in listOf(Triple("12345", "12345", "新密码至少 6 位"),
                Triple("newpass1", "newpass2", "两次输入的新密码不一致"), Triple("secret1", "secret1", "新密码不能与当前密码相同"))) {
            type("新密码", new); type("确认新密码", confirm)
            click("保存新密码")
            waitFor(error)
        }
        type("新密码", "newpass1"); type("确认新密码", "newpass1")
        click("保存新密码")
        waitFor("密码已更新，请牢记新密码")
        assertTrue(server.passwordMatches("alice", "newpass1"))
        assertFalse(server.passwordMatches("alice", "secret1"))
    }

    /**
     * No notice is marked seen, so the badge shows 3. Opening the screen stores the highest id, 3,
     * as seen. A refresh after the server stops shows the network error, and the badge is gone on
     * return.
     */
    @Test fun noticesScreenListsRefreshesAndMarksRead() {
        serve(withAlice(notices()))
        loginAs()
        click("用户")
        waitFor("3")
        click("公告")
        waitFor("旧公告"); waitFor("新功能"); waitFor("节点扩容")
        assertEquals(3L, store.lastSeenNoticeId)
        server.stop()
        click("刷新公告")
        waitFor("网络不可用", substring = true)
        click("返回")
        waitFor("账号与安全")
        rule.onNodeWithText("3").assertDoesNotExist()
    }

    /**
     * The lower-case entry redeems the upper-case code, raising the limit from 10 to 15 GiB.
     * Entering the same code a second time is refused.
     */
    @Test fun redeemAddsTrafficAndRefusesAUsedCode() {
        serve(withAlice().put("redeem_codes", JSONArray().put(JSONObject().put("code", "MR-GB5").put("gb", 5))))
        loginAs()
        click("用户"); click("兑换码")
        type("卡密", "mr-gb5")
        click("立即兑换")
        waitFor("兑换成功：+5 GB")
        assertEquals(15 * GIB, server.account("alice")!!.trafficLimit)
        click("返回")
        waitFor("流量 1.00 GB / 15.00 GB")
        click("兑换码")
        type("卡密", "MR-GB5")
        click("立即兑换")
        waitFor("兑换码已被使用")
    }

    /**
     * The notice appears as soon as a code is typed, and the button stays disabled.
     */
    @Test fun redeemTurnedOffByTheServerShowsItsNotice() {
        serve(withAlice().put("redeem_enabled", 0))
        loginAs()
        click("用户"); click("兑换码")
        type("卡密", "MR-ANY")
        waitFor("管理员已关闭兑换功能")
        rule.onNodeWithText("立即兑换").assertIsNotEnabled()
    }

    /**
     * In these tests a version_code of 10 counts as newer and 9 as up to date.
     */
    private fun version(code: Int, url: String) = JSONObject().put("version_code", code).put("version_name", "1.4.0")
        .put("download_url", url).put("changelog", "修复若干问题").put("force", false)

    @Test fun newerVersionShowsItsChangelogAndDownloadOpensTheUrl() {
        serve(withAlice().put("version", version(10, "https://downloads.example/mrvpn-1.4.0.apk")))
        loginAs()
        click("用户"); click("版本更新")
        waitFor("1.4.0"); waitFor("修复若干问题")
        click("下载并安装")
        // Robolectric's shadow of the application records started activities, and the ACTION_VIEW
        // intent carries the download URL.
        val opened = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://downloads.example/mrvpn-1.4.0.apk"), opened.data)
    }

    @Test fun sameVersionIsUpToDate() {
        serve(withAlice().put("version", version(9, "https://downloads.example/mrvpn.apk")))
        loginAs()
        click("用户"); click("版本更新")
        waitFor("已是最新版本")
    }

    /**
     * An empty download_url still shows the newer version, but 下载并安装 then gives the error.
     */
    @Test fun newerVersionWithoutUrlShowsItsError() {
        serve(withAlice().put("version", version(10, "")))
        loginAs()
        click("用户"); click("版本更新")
        click("下载并安装")
        waitFor("该版本未配置下载地址，请联系管理员")
    }

    @Test fun logoutReturnsToLoginAndEndsTheTokenOnTheServer() {
        serve(withAlice())
        loginAs()
        val token = store.token!!
        click("用户"); click("公告"); click("返回")
        click("退出登录")
        waitFor("欢迎回来")
        assertFalse(server.tokenValid(token))
        type("用户名", "alice"); type("密码", "secret1")
        click("登录")
        waitFor("一键连接")
    }

    /**
     * Each tab is recognised by a label only it shows.
     */
    @Test fun bottomBarSwitchesTabs() {
        serve(withAlice())
        loginAs()
        click("穿透"); waitFor("创建房间")
        click("用户"); waitFor("账号与安全")
        click("主页"); waitFor("一键连接")
    }
}
