package com.raldatro.mrproxy

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the API stand-in with stubs/api-seed.json and a local node, the app pointed at them,
 * MainActivity launched; the screen it shows is written to target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartTest : AppHarness() {
    @Test fun freshInstallShowsSplashThenLogin() {
        val node = TestNode.start()
        serve(JSONObject(File("stubs/api-seed.json").readText()).put("node", JSONObject()
            .put("name", "本机节点").put("host", node.host).put("port", node.port).put("path", node.path).put("uuid", node.uuid)))
        rule.mainClock.autoAdvance = false
        val app = launch()
        rule.onNodeWithText("安全 · 极速 · 私有节点").assertIsDisplayed()
        rule.mainClock.autoAdvance = true
        waitFor("欢迎回来").assertIsDisplayed()
        rule.onNodeWithText("登录").assertIsNotEnabled()
        settle()
        // stubs/api-seed.json has a popup notice: it shows once, over the login screen.
        if (rule.onAllNodesWithText("我知道了").fetchSemanticsNodes().isNotEmpty()) click("我知道了")
        rule.waitForIdle()
        app.onActivity { a ->
            val v = a.window.decorView
            val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
