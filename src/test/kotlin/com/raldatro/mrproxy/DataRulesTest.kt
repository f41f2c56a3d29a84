/*
 * Runs Api against throwaway HTTP servers that answer every path with one fixed status and body.
 * The tests check how failures turn into ApiException messages and codes, when probe counts a
 * server as reachable, how the public settings flags are read, and which AuthStore fields logout
 * and applyNode change. One AuthStore on the application context is shared, and its apiBase is
 * pointed at each new server before Api is built, since Api reads it from the store.
 */
package com.raldatro.mrproxy

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.ApiException
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.UserProfile
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The client's error rules and the stored session's rules that the account jobs rest on. */
@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    /**
     * A new Api(store) in each call below reads whatever apiBase was set just before it.
     */
    private val store = AuthStore(ApplicationProvider.getApplicationContext())

    /** A server answering every request with [status] and [body], as a broken or foreign server would. */
    private fun answering(status: Int, body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A length of -1 tells HttpServer that no body follows, so an empty body goes out without
        // chunking.
        createContext("/") { ex -> val b = body.toByteArray(); ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong()); ex.responseBody.use { it.write(b) } }
        start()
    }

    /**
     * Casts whatever the call threw to ApiException. A call that succeeds, or throws another type,
     * ends the test with a cast error instead of a plain assertion failure.
     */
    private fun failure(block: suspend Api.() -> Unit): ApiException =
        runCatching { runBlocking { Api(store).block() } }.exceptionOrNull() as ApiException

    /**
     * A non-empty "error" text from the JSON is shown as it is. An HTML body or an empty error
     * gives the status message with the code, and e.code always carries the status. Each server
     * here answers, so probe is true even after a 403, 500 or 502.
     */
    @Test fun errorsCarryTheServersTextOrTheStatusAndOnlyNetworkFailuresMeanOffline() {
        for ((status, body, message) in listOf(Triple(403, """{"error":"已封禁"}""", "已封禁"),
                Triple(500, "<html>oops</html>", "请求失败（500）"), Triple(502, """{"error":""}""", "请求失败（502）"))) {
            val server = answering(status, body)
            store.apiBase = "http://127.0.0.1:${server.address.port}/"
            val e = failure { login("alice", "secret1") }
            assertEquals(message, e.message); assertEquals(status, e.code)
            assertTrue("an HTTP error still means the server is reachable", runBlocking { Api(store).probe() })
            server.stop(0)
        }
        // A 200 whose body cannot be read as JSON is marked isNetworkError, not an HTTP error.
        val server = answering(200, "not json")
        store.apiBase = "http://127.0.0.1:${server.address.port}"
        assertTrue("an unreadable success body is a network error", failure { profile() }.isNetworkError)
        server.stop(0)
        // The port is closed once the server stops, so probe now gives false.
        assertFalse(runBlocking { Api(store).probe() })
        // Each login above failed, so the store has no session to report.
        assertFalse("nothing is stored from a failed login", store.isLoggedIn)
    }

    /**
     * Flags count as true when they are non-zero: 0 gives false and 2 gives true. redeem_enabled
     * is absent and comes out true.
     */
    @Test fun settingsFlagsAreNonZeroIntegersWithDefaultsForMissingKeys() {
        val server = answering(200, """{"register_enabled":0,"invite_required":2,"default_limit_gb":50}""")
        store.apiBase = "http://127.0.0.1:${server.address.port}"
        val s = runBlocking { Api(store).publicSettings() }
        assertFalse(s.registerEnabled); assertTrue(s.inviteRequired); assertTrue(s.redeemEnabled)
        assertEquals(50, s.defaultLimitGb)
        server.stop(0)
    }

    /**
     * Nothing listens on port 1, yet logout still clears the session locally. The second applyNode
     * passes null, 0 and a blank name, and the first node's values survive it. apiBase, the node
     * and seenPopupId all outlive logout.
     */
    @Test fun logoutClearsOnlyTheSessionAndNodeUpdatesSkipMissingValues() {
        store.apiBase = "http://127.0.0.1:1"
        store.saveSession("t", "alice", 99)
        store.applyNode("n.example", 8443, "/ws", "u-1", "东京")
        store.applyNode(null, 0, null, null, " ")
        assertEquals(listOf("n.example", 8443, "/ws", "u-1", "东京"),
            listOf(store.nodeHost, store.nodePort, store.nodePath, store.nodeUuid, store.nodeName))
        store.seenPopupId = 3
        runBlocking { Api(store).logout() }
        // expireAt returns to 0 although saveSession was given 99.
        assertFalse(store.isLoggedIn); assertEquals(0L, store.expireAt)
        assertEquals("http://127.0.0.1:1", store.apiBase); assertEquals("n.example", store.nodeHost); assertEquals(3L, store.seenPopupId)
    }

    /**
     * The two profiles differ only in the fifth argument. With 0 there, 5 GiB in the fourth is not
     * exhausted; with 5 GiB in both, it is.
     */
    @Test fun aZeroLimitIsUnlimited() {
        assertFalse(UserProfile("a", "", 0, 5 * GIB, 0, null).quotaExhausted)
        assertTrue(UserProfile("a", "", 0, 5 * GIB, 5 * GIB, null).quotaExhausted)
    }
}
