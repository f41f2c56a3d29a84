package com.raldatro.mrproxy

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.raldatro.mrproxy.data.Api
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** The 穿透 tab: the rooms list and what is done to a room, against the API stand-in. */
@RunWith(AndroidJUnit4::class)
class RoomsTest : AppHarness() {
    private fun openRoomsWith(vararg names: String, maxRooms: Int = 3) {
        serve(withAlice().put("max_rooms", maxRooms))
        loginAs()
        runBlocking { names.forEach { Api(store).createFrpRoom(it, "pass1") } }
        click("穿透")
        names.forEach { waitFor(it) }
    }

    /**
     * Moving the test clock 10 s makes the quiet refresh fire without real waiting. The third room
     * reaches the cap of 3 shown in the header. After the server stops, 刷新 shows the network
     * error.
     */
    @Test fun listLoadsRefreshesQuietlyEvery10sAndOnRefreshAndShowsFailures() {
        openRoomsWith("客厅")
        runBlocking { Api(store).createFrpRoom("书房", "pass1") }
        rule.mainClock.advanceTimeBy(10_000)
        waitFor("书房")
        runBlocking { Api(store).createFrpRoom("阳台", "pass1") }
        click("刷新")
        waitFor("阳台")
        waitFor("房间 3 / 3", substring = true)
        server.stop()
        click("刷新")
        waitFor("网络不可用", substring = true)
    }

    @Test fun createShowsEndpointAndPasswordThenListsItAndThenTheLimit() {
        // With a cap of 1, the first create succeeds and the second gets the limit message
        // carrying the cap.
        openRoomsWith(maxRooms = 1)
        type("房间名称", "书房"); type("房间密码", "pw1234")
        click("创建房间")
        waitFor("房间已创建")
        waitFor("地址：localhost:30001"); waitFor("密码：pw1234")
        click("知道了")
        waitFor("书房")
        type("房间名称", "客厅"); type("房间密码", "pw1234")
        click("创建房间")
        waitFor("房间数量已达上限（1）")
    }

    @Test fun renameShowsTheNewName() {
        openRoomsWith("客厅")
        click("改名")
        type("新名称", "主卧")
        click("确定")
        waitFor("房间已改名为「主卧」")
        gone("客厅")
        assertEquals("主卧", server.room(1)!!.name)
    }

    @Test fun passwordChangeIsConfirmedAndHeldByTheServer() {
        openRoomsWith("客厅")
        click("改密")
        type("新密码", "newpw9")
        click("确定")
        waitFor("「客厅」的房间密码已更新")
        assertEquals("newpw9", server.room(1)!!.password)
    }

    @Test fun deleteConfirmsAndTheRoomLeavesTheList() {
        openRoomsWith("客厅", "书房")
        // The row buttons and the dialog all carry 删除: the first match is the 客厅 row's button, and
        // once the dialog is open the last match is its confirm button.
        rule.onAllNodesWithText("删除")[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("确定删除「客厅」？")
        rule.onAllNodesWithText("删除").onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("房间「客厅」已删除")
        gone("客厅")
        waitFor("书房")
        assertNull(server.room(1))
    }
}
