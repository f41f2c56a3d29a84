/*
 * Runs one VLESS session over a WebSocket on top of TLS. handshake() opens TCP, wraps it in TLS
 * and performs the HTTP upgrade, and it sets input and output, which every later call uses.
 * openTarget() then sends the VLESS request header as the first binary frame. Reads strip the
 * node's response header on the first read and then return frame payload. writeLock serialises
 * whole outgoing frames. frameLeft and gotResponse are unguarded reader state. The closed flag
 * makes close() act once, makes send() refuse, and turns read errors after close into end of
 * stream.
 */
package com.raldatro.mrproxy.core

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.withLock

/**
 * One VLESS (version 0) connection over WebSocket over TLS.
 *
 * Order of use: handshake(), openTarget(), then payload reads and writes. Reads come from one thread
 * at a time; writes may come from any thread.
 */
class VlessStream(
    private val host: String,
    private val port: Int,
    private val path: String,
    private val uuid: String,
    private val sni: String = host,
) {
    /**
     * Holds the raw socket first and then the TLS socket wrapped around it, so close() closes
     * whichever layer exists when it is called.
     */
    private var socket: Socket? = null
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream
    private val writeLock = ReentrantLock()
    private val closed = AtomicBoolean(false)
    /**
     * Set at end of the underlying stream or on a close frame; volatile because isClosed() reads
     * it outside the read path.
     */
    @Volatile private var eof = false
    // Unread payload bytes of the current data frame.
    private var frameLeft = 0L
    // Set once the node's response header (version, addons) has been consumed.
    private var gotResponse = false

    /**
     * Uses a 10 s connect timeout and a 10 s read timeout for TLS and the upgrade, then clears the
     * read timeout. On any failure it marks the stream closed, closes the raw socket and rethrows,
     * wrapping non-IO exceptions in an IOException.
     */
    fun handshake() {
        val raw = Socket()
        socket = raw
        try {
            raw.connect(InetSocketAddress(host, port), 10_000)
            raw.soTimeout = 10_000
            raw.tcpNoDelay = true
            // autoClose = true, so closing the TLS socket also closes the raw one.
            val ssl = SSLContext.getDefault().socketFactory.createSocket(raw, sni, port, true) as SSLSocket
            ssl.sslParameters = ssl.sslParameters.apply {
                // SNI is skipped for IP literals, because SNI may not carry an IP. HTTPS endpoint
                // identification checks the certificate against sni.
                if (!isIpLiteral(sni)) serverNames = listOf(SNIHostName(sni))
                endpointIdentificationAlgorithm = "HTTPS"
            }
            socket = ssl
            ssl.startHandshake()
            input = DataInputStream(ssl.inputStream.buffered(32 * 1024))
            output = ssl.outputStream
            upgrade()
            // From here on reads block without a timeout, so idle tunnels are not dropped;
            // setReadTimeout() can set one again.
            raw.soTimeout = 0
        } catch (e: Exception) {
            closed.set(true)
            try { raw.close() } catch (_: Exception) {}
            throw e as? IOException ?: IOException(e.message, e)
        }
    }

    private fun upgrade() {
        val key = Base64.getEncoder().encodeToString(ByteArray(16).also(rnd::nextBytes))
        // IPv6 hosts are bracketed and port 443 is left implicit; host "::1" with port 8443 gives
        // "[::1]:8443".
        val hostHeader = (if (host.contains(':')) "[$host]" else host) + (if (port == 443) "" else ":$port")
        val req = "GET ${path.ifEmpty { "/" }} HTTP/1.1\r\nHost: $hostHeader\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n" +
            "User-Agent: ${ChannelAuth.USER_AGENT}\r\n\r\n"
        output.write(req.toByteArray(Charsets.ISO_8859_1)); output.flush()
        val status = headerLine()
        // A status line "HTTP/1.1 101 Switching Protocols" splits so that its second token is
        // "101"; anything else aborts.
        if (status.split(' ').getOrNull(1) != "101") throw IOException("WebSocket upgrade failed: $status")
        // Consumes every header line up to the blank one.
        val accept = generateSequence { headerLine().ifEmpty { null } }.map { it.split(':', limit = 2) }
            .lastOrNull { it.size == 2 && it[0].trim().equals("Sec-WebSocket-Accept", true) }?.get(1)?.trim()
        // The expected accept value is base64(SHA-1(key + the fixed WebSocket GUID)). A missing
        // header gives null and fails the check.
        val expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        if (accept != expected) throw IOException("bad Sec-WebSocket-Accept")
    }

    // Reads byte by byte from the buffered stream, so frame bytes after the headers stay buffered.
    private fun headerLine(): String {
        // Returns the line without its CR. It throws on EOF and on lines longer than 8192
        // characters.
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) throw EOFException("connection closed during WebSocket upgrade")
            if (c == '\n'.code) return sb.trimEnd('\r').toString()
            if (sb.length > 8192) throw IOException("HTTP header line too long")
            sb.append(c.toChar())
        }
    }

    /**
     * Builds the request header: version 0, 16 UUID bytes, addons length 0, command 1 (TCP) or 2
     * (UDP), big-endian port, then address type 1 (IPv4), 2 (length-prefixed domain) or 3 (IPv6).
     * The whole header goes out as one binary frame.
     */
    fun openTarget(address: String, port: Int, udp: Boolean) {
        val hex = uuid.replace("-", "")
        if (hex.length != 32) throw IOException("bad uuid")
        val addr = address.removeSurrounding("[", "]")
        // Only IP literals are parsed into bytes; InetAddress does no lookup for a literal, and
        // domains go to the node as text.
        val ip = if (isIpLiteral(addr)) InetAddress.getByName(addr).address else null
        val bytes = ByteArrayOutputStream(64)
        DataOutputStream(bytes).apply {
            writeByte(0)  // version
            for (i in 0 until 16) writeByte(hex.substring(2 * i, 2 * i + 2).toInt(16))
            writeByte(0)  // addons length
            writeByte(if (udp) 2 else 1)
            writeShort(port)
            when {
                ip == null -> {
                    val d = addr.toByteArray()
                    // The domain must fit its one-byte length field, so it must be 1 to 255 bytes.
                    if (d.isEmpty() || d.size > 255) throw IOException("bad domain: $address")
                    writeByte(2); writeByte(d.size); write(d)
                }
                ip.size == 4 -> { writeByte(1); write(ip) }
                else -> { writeByte(3); write(ip) }
            }
        }
        val h = bytes.toByteArray()
        writeVlessPayload(h, 0, h.size)
    }

    fun writeVlessPayload(b: ByteArray, off: Int, len: Int) = send(frame(0x2, b, off, len))

    /**
     * Returns the bytes available from the current data frame only, which may be fewer than
     * buf.size, or -1 at end of stream. An empty buffer returns 0 without reading.
     */
    fun read(buf: ByteArray): Int =
        if (buf.isEmpty()) 0 else guard(-1) { if (responseHeader()) payload(buf, 0, buf.size) else -1 }

    /**
     * True only when buf is completely filled; false when the stream ends first.
     */
    fun readFully(buf: ByteArray): Boolean = guard(false) { responseHeader() && fill(buf) }

    fun setReadTimeout(ms: Int) { socket?.soTimeout = ms }

    fun isClosed(): Boolean = closed.get() || eof || socket?.isClosed == true

    /**
     * compareAndSet lets only the first call proceed. If the write lock is free within 200 ms, it
     * sends a close frame with status 1000, then closes the socket.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        val s = socket ?: return
        // Best effort: skip the close frame if a writer holds the lock (e.g. blocked on a full socket).
        if (writeLock.tryLock(200, TimeUnit.MILLISECONDS)) {
            try { output.write(frame(0x8, byteArrayOf(0x03, 0xE8.toByte()), 0, 2)); output.flush() }  // 1000
            catch (_: Exception) {} finally { writeLock.unlock() }
        }
        try { s.close() } catch (_: Exception) {}
    }

    // After close(), read failures caused by the closed socket are reported as end of stream.
    private inline fun <T> guard(atClose: T, block: () -> T): T =
        try { block() } catch (e: IOException) { if (closed.get()) atClose else throw e }

    /**
     * Reads version (must be 0) and addons length n, then discards n addon bytes; "00 00" means no
     * addons. If the stream ends early it returns false and gotResponse stays false.
     */
    private fun responseHeader(): Boolean {
        if (gotResponse) return true
        val h = ByteArray(2)
        if (!fill(h)) return false
        if (h[0].toInt() != 0) throw IOException("unexpected VLESS response version ${h[0]}")
        return fill(ByteArray(h[1].toInt() and 0xFF)).also { gotResponse = it }
    }

    private fun fill(buf: ByteArray): Boolean {
        var off = 0
        // payload() may return fewer bytes than asked, so this loops until buf is full or the
        // stream ends.
        while (off < buf.size) payload(buf, off, buf.size - off).let { if (it < 0) return false; off += it }
        return true
    }

    // Payload bytes of data frames; control frames in between are handled here.
    private fun payload(b: ByteArray, off: Int, len: Int): Int {
        // Zero-length frames and control frames are skipped until a data frame with bytes arrives
        // or eof is set.
        while (frameLeft == 0L) if (eof) return -1 else nextFrame()
        // The read is capped at frameLeft so the next frame's header is never taken as payload.
        val n = input.read(b, off, minOf(len.toLong(), frameLeft).toInt())
        if (n < 0) throw EOFException("connection closed inside a frame")
        frameLeft -= n
        return n
    }

    /**
     * Server frames must be unmasked. Length is 7 bits, or 126 means a 16-bit length follows and
     * 127 means a 64-bit length follows. FIN and RSV bits are not checked, so fragments simply
     * join into one payload stream.
     */
    private fun nextFrame() {
        val b0 = input.read()
        if (b0 < 0) { eof = true; return }
        val b1 = input.readUnsignedByte()
        if (b1 and 0x80 != 0) throw IOException("masked frame from server")
        val len = when (val l = b1 and 0x7F) {
            126 -> input.readUnsignedShort().toLong()
            127 -> input.readLong().also { if (it < 0) throw IOException("bad frame length") }
            else -> l.toLong()
        }
        when (val op = b0 and 0x0F) {
            0, 1, 2 -> frameLeft = len  // continuation, text, binary
            8, 9, 0xA -> {
                if (len > 125) throw IOException("control frame too long")
                val p = ByteArray(len.toInt()).also(input::readFully)
                // A pong goes out through send(), so it takes writeLock and cannot interleave with
                // a payload frame.
                if (op == 8) eof = true else if (op == 9) send(frame(0xA, p, 0, p.size))  // close; ping -> pong
            }
            else -> throw IOException("unknown opcode $op")
        }
    }

    /**
     * Each frame is written and flushed whole under the lock, so frames from concurrent writers
     * never interleave.
     */
    private fun send(f: ByteArray) = writeLock.withLock {
        if (closed.get()) throw IOException("stream closed")
        output.write(f); output.flush()
    }

    /**
     * Client frames always carry FIN and a mask. For len = 300: hl = 4, f[1] = 0xFE, f[2..3] =
     * 0x01 0x2C, and the array holds 4 + 4 + 300 = 308 bytes.
     */
    private fun frame(opcode: Int, b: ByteArray, off: Int, len: Int): ByteArray {
        val hl = if (len < 126) 2 else if (len < 65536) 4 else 10
        val f = ByteArray(hl + 4 + len)
        f[0] = (0x80 or opcode).toByte()
        when (hl) {
            2 -> f[1] = (0x80 or len).toByte()
            4 -> { f[1] = (0x80 or 126).toByte(); f[2] = (len ushr 8).toByte(); f[3] = len.toByte() }
            else -> { f[1] = 0xFF.toByte(); for (i in 0 until 8) f[2 + i] = (len.toLong() ushr (56 - 8 * i)).toByte() }
        }
        val mask = ByteArray(4).also(rnd::nextBytes).also { it.copyInto(f, hl) }
        // Payload byte i is XORed with mask[i mod 4].
        for (i in 0 until len) f[hl + 4 + i] = (b[off + i].toInt() xor mask[i and 3].toInt()).toByte()
        return f
    }

    private companion object {
        val rnd = SecureRandom()

        fun isIpLiteral(s: String) = s.contains(':') ||
            s.split('.').let { p -> p.size == 4 && p.all { it.length in 1..3 && it.all { c -> c in '0'..'9' } && it.toInt() < 256 } }
    }
}
