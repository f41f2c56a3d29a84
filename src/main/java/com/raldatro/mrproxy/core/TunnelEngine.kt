/*
 * Relays a tun device's IPv4 traffic through VLESS streams in user space. A reader thread parses
 * each packet. A bare SYN creates a TcpFlow keyed by both endpoints, and later segments go to that
 * flow. UDP to port 53 goes to the DNS relay, and other UDP gets a throttled ICMP port-unreachable
 * reply. Each flow opens its tunnel on the shared pool, answers the SYN only once the target is
 * open, then copies tunnel data back as TCP segments while a writer drains client data into the
 * tunnel. All replies reach tun under one lock, and a probe thread times handshakes every 15
 * seconds.
 */
package com.raldatro.mrproxy.core

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * 把 tun fd 的 TCP 流量经 VLESS 转发出去的引擎。
 * 用户态 TCP：每个 (源地址:端口 > 目的地址:端口) 起一个 TcpFlow。
 */
class TunnelEngine(
    private val tun: ParcelFileDescriptor,
    private val node: NodeParams,
    private val mtu: Int,
    private val listener: TunnelListener,
) {
    /**
     * Cleared by stop(). Once it is false, the read and probe loops end and their failures are no
     * longer logged.
     */
    private val running = AtomicBoolean(false)
    private lateinit var input: FileInputStream
    private lateinit var output: FileOutputStream

    /**
     * Unbounded cached pool that runs flow opens, each flow's writer, FIN drains and DNS lookups;
     * shutdownNow() in stop() interrupts them.
     */
    private val pool = Executors.newCachedThreadPool()
    /**
     * A flow is added on a bare SYN and removed by close() or by a failed open(); after that,
     * segments for its key get an RST.
     */
    private val flows = ConcurrentHashMap<String, TcpFlow>()

    /**
     * rx counts client payload bytes forwarded into tunnels; tx counts TCP and UDP packets written
     * back to tun, ICMP replies excluded.
     */
    private val rx = AtomicLong(0)
    private val tx = AtomicLong(0)
    private val writeLock = Any()

    private val preconnect = PreconnectPool(node)
    private val dnsRelay = DnsRelay(node, preconnect)
    /**
     * Maps source port and destination to the time of the last ICMP reply, for the 20-second
     * throttle in handleUdp.
     */
    private val rejectedUdp = ConcurrentHashMap<String, Long>()
    /**
     * Time of the last traffic report, shared by all flows; the same object is the lock in
     * reportTraffic.
     */
    private val lastEmitAt = AtomicLong(0)

    fun start() {
        running.set(true)
        input = FileInputStream(tun.fileDescriptor)
        output = FileOutputStream(tun.fileDescriptor)
        preconnect.start()
        thread(name = "tun-reader", isDaemon = true) { readLoop() }
        thread(name = "mr-probe", isDaemon = true) { probeLoop() }
    }

    /**
     * running is cleared first so the reader exits quietly when input.close() breaks its read;
     * each flow's close() removes itself from flows during iteration, which ConcurrentHashMap
     * permits.
     */
    fun stop() {
        running.set(false)
        dnsRelay.stop()
        preconnect.stop()
        flows.values.forEach { it.close(false) }
        flows.clear()
        try { input.close() } catch (_: Exception) {}
        try { output.close() } catch (_: Exception) {}
        pool.shutdownNow()
    }

    private fun readLoop() {
        // Gives 64 bytes of slack above the MTU. One buffer is reused for every packet, so
        // anything kept past handlePacket must be copied.
        val buf = ByteArray(mtu + 64)
        while (running.get()) {
            // A read failure ends the loop, which is how stop() ends it; it is logged only while
            // still running.
            val len = try { input.read(buf) } catch (e: Exception) {
                if (running.get()) listener.onLog("\u8bfb\u53d6 tun \u5931\u8d25\uff1a${e.message}")
                return
            }
            if (len <= 0) continue
            // A failure in one packet is logged and reading goes on.
            try { handlePacket(buf, len) } catch (e: Exception) {
                listener.onLog("\u5904\u7406\u6570\u636e\u5305\u5f02\u5e38\uff1a${e.message}")
            }
        }
    }

    private fun handlePacket(buf: ByteArray, len: Int) {
        val ip = Packet.parseIpv4(buf, len) ?: return
        when (ip.protocol) {
            // Any other protocol is dropped without a reply.
            Packet.PROTO_TCP -> handleTcp(buf, ip)
            Packet.PROTO_UDP -> handleUdp(buf, ip)
        }
    }

    private fun key(ip: Packet.Ipv4, srcPort: Int, dstPort: Int) =
        "${ip.srcIp}:$srcPort>${ip.dstIp}:$dstPort"

    private fun handleTcp(buf: ByteArray, ip: Packet.Ipv4) {
        val tcp = Packet.parseTcp(buf, ip) ?: return
        val k = key(ip, tcp.srcPort, tcp.dstPort)

        // The flow is stored before open() runs on the pool, so a SYN retransmitted during tunnel
        // setup finds the key and is dropped.
        if (tcp.isSyn && !tcp.isAck) {
            if (flows.containsKey(k)) return  // 重传
            val flow = TcpFlow(k, ip, tcp)
            flows[k] = flow
            pool.execute { flow.open() }
            return
        }

        val flow = flows[k]
        // flags 20 is RST(4)+ACK(16); the ack covers the payload plus one, e.g. seq 1000 with 200
        // bytes gives ack 1201.
        if (flow == null) {
            // 未知连接：回 RST+ACK
            if (!tcp.isRst) sendTcp(ip.dstIp, ip.srcIp, tcp.dstPort, tcp.srcPort,
                seq = 0, ack = tcp.seq + tcp.payloadLength + 1, flags = 20,
                payload = null, payloadOff = 0, payloadLen = 0)
            return
        }
        flow.onClientSegment(buf, tcp)
    }

    private fun handleUdp(buf: ByteArray, ip: Packet.Ipv4) {
        val u = Packet.parseUdp(buf, ip) ?: return

        if (u.dstPort == 53) {
            // DNS 查询交给 dnsRelay 经代理中继
            val payload = buf.copyOfRange(u.payloadOffset, u.payloadOffset + u.payloadLength)
            val srcIp = ip.srcIp; val srcPort = u.srcPort
            val dstIp = ip.dstIp; val dstPort = u.dstPort
            pool.execute {
                val resp = try { dnsRelay.lookup(Packet.ipToString(dstIp), payload) } catch (_: Exception) { null }
                // Addresses and ports are swapped so the reply appears to come from the server the
                // client queried; a failed lookup sends nothing.
                if (resp != null && running.get()) sendUdp(dstIp, srcIp, dstPort, srcPort, resp)
            }
            return
        }

        // 其它 UDP：回 ICMP 端口不可达，同一目标 20 秒内只回一次。
        val k = "${u.srcPort}>${Packet.ipToString(ip.dstIp)}:${u.dstPort}"
        // The key omits the source IP. A reply at t=0 suppresses repeats until t=20000, when the
        // gap is no longer under 20000 and another is sent.
        val now = System.currentTimeMillis()
        val last = rejectedUdp[k]
        if (last != null && now - last < 20_000L) return
        rejectedUdp[k] = now
        // Entries are pruned only once the map passes 4096 keys, and only those older than 20 s.
        if (rejectedUdp.size > 4096) {
            rejectedUdp.entries.removeIf { now - it.value > 20_000L }
        }
        // Passes the whole IPv4 packet length (header offset plus payload) so the ICMP body can
        // quote the original.
        val icmp = Packet.buildIcmpPortUnreachable(ip.dstIp, ip.srcIp, buf, ip.payloadOffset + ip.payloadLength)
        writeTun(icmp)
    }

    private fun readFully(stream: VlessStream, b: ByteArray, len: Int): Boolean {
        if (len > b.size) return false
        return try { stream.readFully(b) } catch (_: Exception) { false }
    }

    private fun writeTun(data: ByteArray) {
        // One engine-wide lock stops packets from different flow threads interleaving in the tun
        // fd; write errors are ignored.
        synchronized(writeLock) { try { output.write(data) } catch (_: Exception) {} }
    }

    private fun sendTcp(srcIp: Int, dstIp: Int, srcPort: Int, dstPort: Int,
                        seq: Long, ack: Long, flags: Int, payload: ByteArray?, payloadOff: Int, payloadLen: Int) {
        val pkt = Packet.buildTcp(srcIp, dstIp, srcPort, dstPort, seq, ack, flags, payload, payloadOff, payloadLen)
        // Counted before the write, here and in sendUdp, so a total reported once the client has
        // the packet includes it.
        tx.addAndGet(pkt.size.toLong())
        writeTun(pkt)
    }

    private fun sendUdp(srcIp: Int, dstIp: Int, srcPort: Int, dstPort: Int, payload: ByteArray) {
        val pkt = Packet.buildUdp(srcIp, dstIp, srcPort, dstPort, payload, 0, payload.size)
        tx.addAndGet(pkt.size.toLong()); writeTun(pkt)
    }

    /** Totals are read and handed on under one lock, so a stale total never lands after a newer one. */
    private fun reportTraffic() = synchronized(lastEmitAt) { listener.onTraffic(rx.get(), tx.get(), flows.size) }

    private fun probeLoop() {
        while (running.get()) {
            try {
                // Each probe opens a fresh stream, times only its handshake and closes it; the
                // preconnect pool is not involved.
                val s = VlessStream(node.host, node.port, node.path, node.uuid, node.sni)
                val t0 = System.currentTimeMillis()
                s.handshake()
                val ms = (System.currentTimeMillis() - t0).toInt()
                s.close()
                if (running.get()) listener.onLatency(ms)
            } catch (e: Exception) {
                if (running.get()) listener.onLog("\u8282\u70b9\u63e1\u624b\u63a2\u6d4b\u5931\u8d25\uff1a${e.message}")
            }
            var waited = 0L
            // Sleeps in 500 ms steps so stop() ends the loop within about half a second, not 15 s.
            while (running.get() && waited < 15_000) { Thread.sleep(500); waited += 500 }
        }
    }

    /** 单条 TCP 流：经 VLESS 连到 (dstIp:dstPort)。 */
    private inner class TcpFlow(
        private val id: String,
        private val ip: Packet.Ipv4,
        private val syn: Packet.Tcp,
    ) {
        private val clientIp = ip.srcIp
        private val serverIp = ip.dstIp
        private val clientPort = syn.srcPort
        private val serverPort = syn.dstPort

        /**
         * Next server-side sequence number; it grows by 1 after the SYN+ACK and by n per data
         * segment.
         */
        private val mySeq = AtomicLong(Random.nextLong(100000, 900_000_000L))
        /**
         * The SYN takes one number, so a SYN with seq 5000 makes the first data byte 5001. The
         * Long is never wrapped, so comparisons mask it to 32 bits.
         */
        private val clientNext = AtomicLong(syn.seq + 1)
        private var stream: VlessStream? = null

        @Volatile private var closed = false
        @Volatile private var established = false
        /**
         * Shadows the engine's writeLock inside this class and guards writes into this flow's
         * tunnel.
         */
        private val writeLock = Any()
        /**
         * Holds copies of client payloads for the writer. When the 2048 slots are full, put()
         * blocks the tun-reader and stalls every flow. An empty array is the stop signal.
         */
        private val outQueue = LinkedBlockingQueue<ByteArray>(2048)
        private var writerStarted = false

        /**
         * Only open() calls this, on its own pool thread, so the unsynchronized flag starts one
         * writer.
         */
        private fun ensureWriter() {
            if (writerStarted) return
            writerStarted = true
            pool.execute {
                try {
                    while (!closed) {
                        val seg = outQueue.take()
                        // The empty array offered by close() ends the writer.
                        if (seg.isEmpty()) break
                        val s = stream ?: continue
                        synchronized(writeLock) { s.writeVlessPayload(seg, 0, seg.size) }
                        // The ACK follows the tunnel write, so the client sees data acknowledged
                        // only after it has entered the tunnel.
                        rx.addAndGet(seg.size.toLong())
                        // 回 ACK
                        sendTcp(serverIp, clientIp, serverPort, clientPort,
                            seq = mySeq.get(), ack = clientNext.get(), flags = 16,
                            payload = null, payloadOff = 0, payloadLen = 0)
                        emit()
                    }
                } catch (_: InterruptedException) {
                } catch (e: Exception) {
                    // Any write failure closes the flow; interruption from shutdownNow() just ends
                    // the thread.
                    close(false)
                }
            }
        }

        /**
         * Runs on a pool thread and blocks in readFromTunnel for the connection's whole life. It
         * makes at most two attempts: a pooled stream first, then a newly handshaken one.
         */
        fun open() {
            var attempt = 0
            while (attempt < 2 && !closed) {
                attempt++
                try {
                    // 第一次用预连接池的隧道，失败再新建一条并握手
                    val s = if (attempt == 1) {
                        preconnect.acquire()
                    } else {
                        VlessStream(node.host, node.port, node.path, node.uuid, node.sni)
                            .also { it.handshake() }
                    }
                    // stream is set before openTarget, so a failure closes it, and before
                    // ensureWriter, so the writer finds it.
                    stream = s
                    s.openTarget(Packet.ipToString(serverIp), serverPort, false)
                    // The SYN+ACK (flags 18 = SYN 2 + ACK 16) goes out only after openTarget
                    // succeeds, so an unreachable target gets an RST instead.
                    established = true
                    ensureWriter()

                    // 回 SYN+ACK
                    sendTcp(serverIp, clientIp, serverPort, clientPort,
                        seq = mySeq.get(), ack = clientNext.get(), flags = 18,
                        payload = null, payloadOff = 0, payloadLen = 0)
                    mySeq.addAndGet(1) // SYN 占 1 序号

                    readFromTunnel(s)
                    return
                } catch (e: Exception) {
                    // If close() ran meanwhile it has already cleaned up, so no retry or RST
                    // follows.
                    if (closed) return
                    try { stream?.close() } catch (_: Exception) {}
                    stream = null
                    established = false
                    // After the second failure the client gets RST+ACK with seq 0, and the flow
                    // leaves the map without close().
                    if (attempt >= 2) {
                        listener.onLog("\u8fde\u63a5 ${Packet.ipToString(serverIp)}:$serverPort \u5931\u8d25\uff1a${e.message}")
                        // 回 RST+ACK
                        sendTcp(serverIp, clientIp, serverPort, clientPort,
                            seq = 0, ack = clientNext.get(), flags = 20,
                            payload = null, payloadOff = 0, payloadLen = 0)
                        flows.remove(id)
                        return
                    }
                }
            }
        }

        fun onClientSegment(buf: ByteArray, tcp: Packet.Tcp) {
            if (closed) return
            // A client RST ends the flow at once, discarding queued data.
            if (tcp.isRst) { close(false); return }
            // Only the segment at the next expected sequence is taken; a retransmitted one was
            // already forwarded and counted.
            val inOrder = tcp.seq == (clientNext.get() and 0xFFFFFFFFL)
            if (tcp.payloadLength > 0 && inOrder) {
                // Advanced before queuing so the writer's ACK covers this segment; out-of-order
                // data is neither queued nor acknowledged.
                clientNext.addAndGet(tcp.payloadLength.toLong())
                val seg = buf.copyOfRange(tcp.payloadOffset, tcp.payloadOffset + tcp.payloadLength)
                try { outQueue.put(seg) } catch (_: InterruptedException) {}
            }
            // FIN takes one sequence number, e.g. clientNext 9000 becomes 9001, which the FIN+ACK
            // acknowledges.
            if (tcp.isFin && inOrder) {
                clientNext.addAndGet(1)
                // 先给 writer 点时间把数据推完，再回 FIN+ACK 并收尾
                pool.execute {
                    // Polls every 20 ms for at most 3 s; data still queued then is discarded by
                    // close().
                    val deadline = System.currentTimeMillis() + 3000
                    while (!closed && outQueue.isNotEmpty() && System.currentTimeMillis() < deadline) {
                        try { Thread.sleep(20) } catch (_: InterruptedException) { break }
                    }
                    if (!closed) {
                        sendTcp(serverIp, clientIp, serverPort, clientPort,
                            seq = mySeq.get(), ack = clientNext.get(), flags = 17,
                            payload = null, payloadOff = 0, payloadLen = 0)
                        // flags 17 is FIN(1)+ACK(16).
                        close(true)
                    }
                }
            }
        }

        private fun readFromTunnel(s: VlessStream) {
            // Each read of up to 16384 bytes becomes one segment of n bytes, and mySeq then moves
            // by n.
            val buf = ByteArray(16384)
            while (!closed) {
                val n = try { s.read(buf) } catch (_: Exception) { break }
                if (n <= 0) break
                // 数据段：PSH+ACK
                sendTcp(serverIp, clientIp, serverPort, clientPort,
                    seq = mySeq.get(), ack = clientNext.get(), flags = 24,
                    payload = buf, payloadOff = 0, payloadLen = n)
                mySeq.addAndGet(n.toLong())
                emit()
            }
            // Reached on end of stream or read error; unless already closed, the client gets
            // FIN+ACK and the flow closes.
            if (!closed) {
                // 远端结束：回 FIN+ACK
                sendTcp(serverIp, clientIp, serverPort, clientPort,
                    seq = mySeq.get(), ack = clientNext.get(), flags = 17,
                    payload = null, payloadOff = 0, payloadLen = 0)
                mySeq.addAndGet(1)
                close(false)
            }
        }

        // 数据流动时全局最多每 250ms 上报一次流量；流结束时 close() 必定上报
        private fun emit() {
            val now = System.currentTimeMillis()
            val prev = lastEmitAt.get()
            // With the last report at 1000 ms, a call at 1200 returns and one at 1300 proceeds;
            // among racing threads, compareAndSet lets one report.
            if (now - prev < 250) return
            if (!lastEmitAt.compareAndSet(prev, now)) return
            reportTraffic()
        }

        fun close(graceful: Boolean) {
            // Later calls return here; the writer, FIN task and tunnel reader all poll closed.
            if (closed) return
            closed = true
            established = false
            // Removed first so segments arriving afterwards get an RST from handleTcp.
            flows.remove(id)
            // clear() frees a tun-reader blocked in put() on a full queue; offer never blocks and
            // wakes a writer waiting in take().
            outQueue.clear()
            try { outQueue.offer(ByteArray(0)) } catch (_: Exception) {}
            try { stream?.close() } catch (_: Exception) {}
            // Reports outside the 250 ms throttle, so the lower flow count is delivered.
            reportTraffic()
        }
    }
}
