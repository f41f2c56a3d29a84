/*
 * Runs the VPN feature end to end under Robolectric, with the test playing three parts: the user
 * tapping the UI, the system answering the consent screen, and the host building MrProxyVpnService
 * from the exact intent the app started. Once connected, the test writes hand-built IPv4 packets
 * into TunDevice.last and reads the app's packets back, checking headers and checksums with its
 * own parser instead of the app's Packet parser. The `crossed` counter totals the bytes of every
 * packet that crosses the tun, so a billed or shown count can be checked against the range
 * payload..crossed. A stop reaches the service only when hostDeliversStop passes it on, and
 * heartbeats only fire when passTime advances the compose clock.
 */
package com.raldatro.mrproxy

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.raldatro.mrproxy.core.Packet
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.core.ProxyStatus
import com.raldatro.mrproxy.service.MrProxyVpnService
import com.raldatro.mrproxy.stubs.ApiServer
import com.raldatro.mrproxy.stubs.TunDevice
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Connect, tunnel, heartbeat and disconnect through the local v2ray node and the tun stand-in. */
@RunWith(AndroidJUnit4::class)
class VpnTest : AppHarness() {
    /**
     * Re-read on each use; the shadow of this Application holds the queue of started-service
     * intents that the host helpers take from.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Null until hostRunsStartedService builds the service; later start and stop intents go to
     * this same controller.
     */
    private var service: ServiceController<MrProxyVpnService>? = null
    private val client = ip("10.66.0.1")

    /**
     * Destroys the service and closes the newest interface, so no tun or service state carries
     * over into the next test.
     */
    @After fun stopTunnel() {
        service?.destroy()
        TunDevice.last?.close()
    }

    private fun ip(s: String) = s.split('.').fold(0) { acc, p -> (acc shl 8) or p.toInt() }

    /**
     * JSONObject.put replaces the whole "users" array, so callers that want alice kept must pass
     * an array that already includes her.
     */
    private fun serveWithNode(users: JSONArray? = null): ApiServer {
        val node = TestNode.start()
        val config = withAlice().put("node", JSONObject().put("name", "本机节点").put("host", node.host)
            .put("port", node.port).put("path", node.path).put("uuid", node.uuid))
        if (users != null) config.put("users", users)
        return serve(config)
    }

    /** Taps 一键连接 and answers the system's VPN consent screen. */
    private fun tapConnect(grant: Boolean) {
        click("一键连接")
        var consent: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // waitUntil only returns without failing once consent has been set, which is what the `!!`
        // on the next line relies on.
        rule.waitUntil(10_000) { scenarioActivity { consent = shadowOf(it).nextStartedActivityForResult }; consent != null }
        scenarioActivity { shadowOf(it).receiveResult(consent!!.intent, if (grant) Activity.RESULT_OK else Activity.RESULT_CANCELED, null) }
    }

    /** The host's part: runs the service the app started, with the intent it sent. */
    private fun hostRunsStartedService(): MrProxyVpnService {
        // Takes the intent off the queue, so a second call needs a second startService from the
        // app.
        val intent = shadowOf(app).nextStartedService
        assertEquals(MrProxyVpnService.ACTION_START, intent.action)
        // Start id 1. A later startCommand on the same controller stands for the host delivering
        // another intent.
        service = Robolectric.buildService(MrProxyVpnService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    /** The host delivers the app's next service intent (a stop) to the running service. */
    private fun hostDeliversStop() {
        // The stop is sent asynchronously after the tap, so the test waits for it to be queued
        // before taking it; `service` must already be set.
        rule.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(MrProxyVpnService.ACTION_STOP, intent.action)
        service!!.withIntent(intent).startCommand(0, 2)
    }

    private fun connect(users: JSONArray? = null): TunDevice {
        serveWithNode(users)
        loginAs()
        return reconnect()
    }

    /** Taps connect, grants consent and the host runs the service: the new interface. */
    private fun reconnect(): TunDevice {
        tapConnect(grant = true)
        hostRunsStartedService()
        waitFor("已连接")
        return TunDevice.last!!
    }

    // ---- packets, read and checked here without the app's Packet parser ----
    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
    /**
     * Computes a ones'-complement sum over big-endian 16-bit words. `start` lets a pseudo-header
     * sum be carried in. For example, 0xFFFF plus 0x0001 gives 0x10000, which folds to 0x0001.
     */
    private fun sum(b: ByteArray, off: Int, len: Int, start: Long = 0): Long {
        var s = start
        // An odd final byte is taken as the high byte of a word whose low byte is zero.
        for (i in 0 until len step 2) s += ((b[off + i].toInt() and 0xFF) shl 8) + if (i + 1 < len) b[off + i + 1].toInt() and 0xFF else 0
        // Folds the carries back in until the sum fits in 16 bits.
        while (s shr 16 != 0L) s = (s and 0xFFFF) + (s shr 16)
        return s
    }
    /**
     * A correct checksum makes the summed header, with its checksum field included, equal 0xFFFF.
     * The IHL nibble counts 32-bit words, so 5 gives 20 bytes.
     */
    private fun checksumsHold(p: ByteArray): Boolean {
        val ihl = (p[0].toInt() and 0x0F) * 4
        val len = u16(p, 2) - ihl
        // The TCP/UDP pseudo-header is built from the source and destination addresses (bytes
        // 12–19), the protocol number, and the transport length.
        val pseudo = sum(p, 12, 8) + (p[9].toInt() and 0xFF) + len
        // ICMP (protocol 1) has no pseudo-header, so only its own bytes are summed.
        val transport = if (p[9].toInt() == 1) sum(p, ihl, len) else sum(p, ihl, len, pseudo)
        return sum(p, 0, ihl) == 0xFFFFL && (transport and 0xFFFF) == 0xFFFFL
    }
    /**
     * Reads packets until one matches. Packets that don't match are still added to `crossed` and
     * then dropped, so later awaits never see them. A null from receive() ends the wait as a
     * failure.
     */
    private fun TunDevice.await(what: String, match: (ByteArray) -> Boolean): ByteArray {
        while (true) {
            val p = receive() ?: throw AssertionError("no $what came out of the tun")
            crossed += p.size
            if (match(p)) return p.also { assertTrue("$what checksums", checksumsHold(it)) }
        }
    }
    /**
     * Assumes a 20-byte IP header, which puts the TCP data offset in the high nibble of byte 32.
     * Masking and shifting right by 2 gives that offset in bytes, so 0x50 gives 20 and the payload
     * starts at 40. The slice ends at the IP total length, which excludes any trailing padding.
     */
    private fun payload(p: ByteArray): ByteArray { val t = 20 + (p[32].toInt() and 0xF0 shr 2); return p.copyOfRange(t, u16(p, 2)) }
    /**
     * Byte 33 is the TCP flags byte (20 + 13). In it, 0x02 is SYN, 0x12 is SYN+ACK, 0x18 is
     * PSH+ACK and 0x11 is FIN+ACK.
     */
    private fun flags(p: ByteArray) = p[33].toInt() and 0xFF

    private fun dnsQuery(id: Int, name: String): ByteArray {
        val q = java.io.ByteArrayOutputStream()
        // Builds a DNS header: the id, flags 0x0100 (recursion desired), one question, and zero
        // answer, authority and additional counts.
        q.write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        // Writes each label with a one-byte length prefix, so "example.test" becomes 7 example 4
        // test. write(Int) keeps only the low byte of the length.
        name.split('.').forEach { q.write(it.length); q.write(it.toByteArray()) }
        // Ends the name with the root label 0, then QTYPE A (1) and QCLASS IN (1).
        q.write(byteArrayOf(0, 0, 1, 0, 1))
        return q.toByteArray()
    }

    /** A resolver on a loopback address, answering every A question with 10.1.2.3. */
    private fun resolver(asked: AtomicInteger): DatagramSocket {
        val socket = DatagramSocket(InetSocketAddress("127.0.0.77", 53))
        thread(isDaemon = true) {
            val buf = ByteArray(512)
            // Closing the socket makes receive throw, which ends this loop.
            while (!socket.isClosed) {
                val p = DatagramPacket(buf, buf.size)
                try { socket.receive(p) } catch (e: Exception) { break }
                asked.incrementAndGet()
                // Echoes the query and appends one answer: a name pointer to offset 12 (the
                // question's name), type A, class IN, TTL 300 s, a 4-byte length and the address.
                val r = buf.copyOf(p.length) + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 1, 44, 0, 4, 10, 1, 2, 3)
                // Sets the flags to 0x8180 (a response with recursion desired and available) and
                // the answer count to 1.
                r[2] = 0x81.toByte(); r[3] = 0x80.toByte(); r[7] = 1
                socket.send(DatagramPacket(r, r.size, p.socketAddress))
            }
        }
        return socket
    }

    private fun lookup(tun: TunDevice, id: Int, name: String): ByteArray {
        val q = dnsQuery(id, name)
        tun.put(Packet.buildUdp(client, ip("127.0.0.77"), 5353, 53, q, 0, q.size))
        // Matches UDP (protocol 17) whose destination port at byte 22 is 5353 and whose DNS id at
        // byte 28 equals `id`; this assumes a 20-byte IP header.
        return tun.await("DNS answer $id") { it[9].toInt() == 17 && u16(it, 22) == 5353 && u16(it, 28) == id }
    }

    /** What an exchange moved: its payload both ways, and every byte of every packet that crossed the tun. */
    class Moved(val payload: Long, val crossed: Long) {
        /**
         * The bounds are inclusive. A count passes if it is at least the payload and at most every
         * byte that crossed the tun.
         */
        fun holds(bytes: Long) = bytes in payload..crossed
    }
    /**
     * Counts what put sent and what await or the drain loop received. Packets passed straight to
     * send() are not counted.
     */
    private var crossed = 0L
    private fun TunDevice.put(p: ByteArray) { send(p); crossed += p.size }

    /** One TCP connection through the tun to a local server: SYN, a line up, 600 bytes down, FIN; the totals settled. */
    private fun exchange(tun: TunDevice, clientPort: Int): Moved {
        // Backlog 1 on an ephemeral loopback port. The server thread reads one line, writes 600
        // bytes, then blocks in read() until the client's FIN or a close.
        val listener = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))
        val reply = "HELLO\n".repeat(100).toByteArray()
        var heard = ""
        thread(isDaemon = true) {
            listener.accept().use { s ->
                heard = s.getInputStream().bufferedReader().readLine()
                s.getOutputStream().write(reply); s.getOutputStream().flush()
                s.getInputStream().read()
            }
        }
        val server = ip("127.0.0.1"); val port = listener.localPort
        // Matches TCP (protocol 6) packets whose destination port is this client port.
        val mine = { p: ByteArray -> p[9].toInt() == 6 && u16(p, 22) == clientPort }
        // Takes a snapshot of the counter so that Moved covers only this exchange.
        val start = crossed
        tun.put(Packet.buildTcp(client, server, clientPort, port, 1000, 0, 0x02, null))
        val synAck = tun.await("SYN-ACK") { mine(it) && flags(it) == 0x12 }
        // The server's initial sequence number is at byte 24. Its ack must be 1001, since a SYN
        // uses one sequence number (1000 + 1).
        val isn = Packet.u32(synAck, 24)
        assertEquals(1001L, Packet.u32(synAck, 28))
        val data = "hello\n".toByteArray()
        val line = Packet.buildTcp(client, server, clientPort, port, 1001, isn + 1, 0x18, data, 0, data.size)
        tun.put(line); tun.put(line)  // sent again, as when the ACK is late: the server hears it once
        val got = java.io.ByteArrayOutputStream()
        // The 600-byte reply may arrive split across segments, so payloads are collected until the
        // full length is in.
        while (got.size() < reply.size) got.write(payload(tun.await("data") { mine(it) && payload(it).isNotEmpty() }))
        assertArrayEquals(reply, got.toByteArray())
        assertEquals("hello", heard)
        // FIN+ACK with seq 1007, which is 1001 plus the 6 bytes of "hello\n". The ack, isn+1+600,
        // covers the whole reply.
        tun.put(Packet.buildTcp(client, server, clientPort, port, 1007, isn + 1 + reply.size, 0x11, null))
        val fin = tun.await("FIN") { mine(it) && flags(it) and 0x01 != 0 }
        // The app's FIN must acknowledge our FIN: 1007 + 1 = 1008.
        assertEquals(1008L, Packet.u32(fin, 28))
        listener.close()
        // Drains late ACKs with 500 ms timeouts so they are counted before the total is taken.
        while (true) crossed += (tun.receive(500) ?: break).size
        rule.waitForIdle()
        // The payload is 6 + 600 = 606 bytes.
        return Moved((data.size + reply.size).toLong(), crossed - start)
    }

    /**
     * Fails if the account is missing. For alice, GIB is subtracted; any other user's trafficUsed
     * is read as it stands. The ApiServer adds each posted usage to trafficUsed.
     */
    private fun billed(user: String = "alice") = server.account(user)!!.trafficUsed - if (user == "alice") GIB else 0
    private fun assertBilled(moved: Moved, bytes: Long) =
        assertTrue("billed $bytes for ${moved.payload}..${moved.crossed} bytes", moved.holds(bytes))

    /** Lets the app's clock run, a second at a time, until [done]; ProxyManager's updates arrive as the main looper idles. */
    private fun passTime(done: () -> Boolean) = rule.waitUntil(20_000) { rule.mainClock.advanceTimeBy(1_000); rule.waitForIdle(); done() }

    @Test fun connectAsksConsentStartsTheServiceAndShowsNodeAndLatency() {
        serveWithNode()
        loginAs()
        // A refused consent must leave the app showing 未连接 with no service started.
        tapConnect(grant = false)
        waitFor("未连接")
        assertNull(shadowOf(app).nextStartedService)
        tapConnect(grant = true)
        hostRunsStartedService()
        waitFor("已连接"); waitFor("本机节点")
        // Waits until the snapshot reports a latency, then requires the UI to show that same
        // value.
        rule.waitUntil(15_000) { rule.waitForIdle(); ProxyManager.snapshot.latencyMs >= 0 }
        waitFor("${ProxyManager.snapshot.latencyMs} ms")

        // The host delivers the start again: the new interface carries the traffic, the old one is let go.
        val first = TunDevice.last!!
        // Delivers the same start intent again with start id 2, after which TunDevice.last is the
        // new interface.
        service!!.startCommand(0, 2)
        waitFor("已连接")
        exchange(TunDevice.last!!, 40007)
        val udp = Packet.buildUdp(client, ip("127.0.0.1"), 5000, 9999, "ping".toByteArray(), 0, 4)
        // runCatching turns a send that throws on the old device into null. The assertion fails
        // only if the first interface hands back a packet within 2 s.
        assertNull("the first interface still answers", runCatching { first.send(udp); first.receive(2_000) }.getOrNull())
    }

    @Test fun gateRefusesExpiredAndUsedUpAccountsAndAnUnreachableServer() {
        // "old" has a nonzero expire_at; "full" has traffic_used equal to traffic_limit.
        val server = serveWithNode(JSONArray()
            .put(JSONObject().put("username", "old").put("password", "secret1").put("expire_at", 1_000_000_000L))
            .put(JSONObject().put("username", "full").put("password", "secret1").put("traffic_limit", GIB).put("traffic_used", GIB)))
        for ((user, message) in listOf("old" to "账号已到期，续费后才能使用", "full" to "可用流量已用尽，兑换或购买流量后才能使用")) {
            loginAs(user)
            // Each login must start with no 连接异常 error left over from the previous account.
            assertTrue("no earlier account's error", rule.onAllNodesWithText("连接异常").fetchSemanticsNodes().isEmpty())
            click("一键连接")
            waitFor(message)
            // No consent request may have been made for a refused account.
            scenarioActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
            click("用户"); click("退出登录"); waitFor("欢迎回来")
        }
        loginAs("full")
        // With the server stopped, the gate must report 服务器不可用 and start no service.
        server.stop()
        click("一键连接")
        waitFor("服务器不可用")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun trafficFlowsThroughTheNodeWithCorrectPackets() {
        val tun = connect()
        val moved = exchange(tun, 40000)
        // single() fails unless exactly one text matches "<digits> B", so the home screen must
        // show exactly one such count.
        val shown = rule.onAllNodesWithText(" B", substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .map { it.text }.single { Regex("\\d+ B").matches(it) }
        assertTrue("home shows $shown for ${moved.payload}..${moved.crossed} bytes", moved.holds(shown.removeSuffix(" B").toLong()))

        val asked = AtomicInteger()
        resolver(asked).use {
            val first = lookup(tun, 0x1234, "example.test")
            // The last 4 bytes of the answer are the A record's address.
            assertArrayEquals(byteArrayOf(10, 1, 2, 3), first.copyOfRange(first.size - 4, first.size))
            lookup(tun, 0x4321, "example.test")
            // The second question has a new id but the same name, so the count of questions the
            // resolver received stays at 1.
            assertEquals("the second identical question is answered from the cache", 1, asked.get())
        }

        val udp = Packet.buildUdp(client, ip("127.0.0.1"), 5000, 9999, "ping".toByteArray(), 0, 4)
        tun.put(udp)
        val icmp = tun.await("ICMP") { it[9].toInt() == 1 }
        // ICMP type 3, code 3 is port unreachable; with a 20-byte IP header, type and code sit at
        // bytes 20 and 21.
        assertEquals(3, icmp[20].toInt()); assertEquals(3, icmp[21].toInt())
        // The ICMP body, starting at byte 28, must quote the original IP header plus the first 8
        // bytes of its UDP header, which is the first 28 bytes of `udp`.
        assertArrayEquals(udp.copyOf(28), icmp.copyOfRange(28, 56))
        // The match is exact, so this waits until no label reads just "0 B".
        rule.waitUntil(10_000) { rule.onAllNodesWithText("0 B").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aServerThatStopsReadingAndThenClosesLeavesTheTunnelServingOthers() {
        val tun = connect()
        val listener = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))
        val server = ip("127.0.0.1"); val port = listener.localPort
        val peer = LinkedBlockingQueue<java.net.Socket>()
        thread(isDaemon = true) { peer.put(listener.accept()) }  // it reads nothing
        tun.put(Packet.buildTcp(client, server, 40008, port, 1000, 0, 0x02, null))
        val isn = Packet.u32(tun.await("SYN-ACK") { u16(it, 22) == 40008 && flags(it) == 0x12 }, 24)
        val accepted = peer.poll(10, TimeUnit.SECONDS)!!
        // The client sends until the app takes no more from the tun, then a new connection.
        val chunk = ByteArray(1360); val sent = AtomicLong(); val done = AtomicBoolean()
        thread(isDaemon = true) {
            // Chunk n has sequence number 1001 + 1360·n, so the third chunk (n = 2) has 3721.
            // These packets go through send(), not put, so they are not added to `crossed`.
            while (!done.get()) tun.send(Packet.buildTcp(client, server, 40008, port, 1001 + chunk.size * sent.getAndIncrement(), isn + 1, 0x18, chunk, 0, chunk.size))
            // This SYN goes out only after the loop sees `done`, which needs any blocked send to
            // return first.
            tun.send(Packet.buildTcp(client, server, 40009, port, 1000, 0, 0x02, null))
        }
        var seen = -1L
        // `seen` starts at -1 so the loop runs at least once. It ends when the count of sent
        // chunks stays unchanged for one second.
        while (sent.get() != seen) { seen = sent.get(); Thread.sleep(1_000) }
        done.set(true)
        // Closing the accepted socket ends the stalled connection; the tunnel must then still
        // answer a new SYN.
        accepted.close()
        tun.await("SYN-ACK of the new connection") { u16(it, 22) == 40009 && flags(it) == 0x12 }
        listener.close()
    }

    @Test fun heartbeatReportsUsageAndTwoFailedReportsStopTheTunnel() {
        val tun = connect()
        val moved = exchange(tun, 40001)
        // Advances the clock until a usage report has reached the server.
        passTime { billed() > 0 }
        assertBilled(moved, billed())
        exchange(tun, 40002)
        // With the server stopped, later reports fail; the app must stop the proxy itself and then
        // send a stop intent.
        server.stop()
        passTime { rule.onAllNodesWithText("服务器连接已中断，代理已停止").fetchSemanticsNodes().isNotEmpty() }
        hostDeliversStop()
        waitFor("未连接"); waitFor("服务器不可用")
        assertTrue(ProxyManager.logs.any { it.endsWith("连续上报失败，已自动断开，避免离线使用") })
    }

    @Test fun disconnectFlushesUsageStopsTheServiceAndAReconnectCountsFromZero() {
        val first = exchange(connect(), 40003)
        click("断开连接")
        hostDeliversStop()
        waitFor("未连接")
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertBilled(first, billed())
        // Measuring the second session as a difference from here makes it exceed second.crossed if
        // earlier bytes are billed again after the reconnect.
        val before = billed()
        val second = exchange(reconnect(), 40005)
        click("断开连接")
        hostDeliversStop()
        assertBilled(second, billed() - before)
    }

    @Test fun revokedVpnStopsTheTunnelAndLogsIt() {
        connect()
        // Calls onRevoke directly, as the system would.
        service!!.get().onRevoke()
        waitFor("未连接")
        assertTrue(ProxyManager.logs.any { it.endsWith("系统撤销了 VPN 授权") })
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test fun logoutWhileConnectedFlushesUsageStopsTheTunnelAndTheNextAccountIsBilledItsOwnBytes() {
        // Keeps withAlice's users and adds bob, who starts with no traffic_used, so billed("bob")
        // needs no offset.
        val alice = exchange(connect(withAlice().getJSONArray("users").put(JSONObject().put("username", "bob").put("password", "secret2"))), 40004)
        click("用户"); click("退出登录")
        waitFor("欢迎回来")
        // Usage must already be flushed when the login screen appears, before the stop intent has
        // even been delivered.
        assertBilled(alice, billed())
        hostDeliversStop()
        assertEquals(ProxyStatus.IDLE, ProxyManager.snapshot.status)

        loginAs("bob", "secret2")
        val bob = exchange(reconnect(), 40006)
        click("断开连接")
        hostDeliversStop()
        assertBilled(bob, billed("bob"))
    }
}
