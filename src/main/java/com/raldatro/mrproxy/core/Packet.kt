/*
 * Parses received IPv4 packets into offset and length views of the TCP or UDP segment inside, and
 * builds complete IPv4 packets for TCP, UDP and ICMP port-unreachable replies. Parsing is layered:
 * parseIpv4 gives payloadOffset and payloadLength, and parseTcp or parseUdp then read the same
 * buffer through them, so the buffer must not change between those calls. Each builder fills a new
 * array with a fixed 20-byte IP header, checksums that header, then checksums the transport part
 * over a separate pseudo-header copy. All multi-byte fields are read and written big-endian
 * through the shared helpers at the end.
 */
package com.raldatro.mrproxy.core

import java.nio.ByteBuffer

/**
 * IPv4 / TCP / UDP 报文的最小化编解码（仅支持需要的字段）。
 * 本工具只做"内层 TCP/UDP 流提取 + 构造回包"，不做完整的协议栈。
 */
object Packet {

    /**
     * Offsets index into the buffer given to parseIpv4; payloadLength is already clipped to the
     * bytes actually received.
     */
    class Ipv4(
        val srcIp: Int,
        val dstIp: Int,
        val protocol: Int,
        val payloadOffset: Int,
        val payloadLength: Int
    )

    /**
     * payloadOffset is an absolute index into the original buffer; seq and ack are Long so
     * unsigned 32-bit values stay positive.
     */
    class Tcp(
        val srcPort: Int,
        val dstPort: Int,
        val seq: Long,
        val ack: Long,
        val flags: Int,
        val headerLen: Int,
        val payloadOffset: Int,
        val payloadLength: Int
    ) {
        /**
         * Flags come from TCP header byte 13: FIN 0x01, SYN 0x02, RST 0x04, PSH 0x08, ACK 0x10.
         */
        val isSyn get() = flags and 0x02 != 0
        val isAck get() = flags and 0x10 != 0
        val isFin get() = flags and 0x01 != 0
        val isRst get() = flags and 0x04 != 0
        val isPsh get() = flags and 0x08 != 0
    }

    class Udp(
        val srcPort: Int,
        val dstPort: Int,
        val payloadOffset: Int,
        val payloadLength: Int
    )

    const val PROTO_TCP = 6
    const val PROTO_UDP = 17

    /** 解析 IPv4 头 */
    fun parseIpv4(buf: ByteArray, length: Int): Ipv4? {
        // Anything shorter than the minimum 20-byte IPv4 header is rejected.
        if (length < 20) return null
        val version = (buf[0].toInt() and 0xF0) shr 4
        if (version != 4) return null
        // IHL counts 32-bit words, so a first byte of 0x45 gives 5 * 4 = 20 bytes.
        val ihl = (buf[0].toInt() and 0x0F) * 4
        if (ihl < 20 || length < ihl) return null
        val totalLen = u16(buf, 2)
        val proto = buf[9].toInt() and 0xFF
        val src = be32(buf, 12)
        val dst = be32(buf, 16)
        // Takes the smaller of the header's total length and the received length, so padding or
        // truncation cannot overrun; e.g. totalLen 60, length 64, ihl 20 gives 40. A header with
        // no payload returns null.
        val payloadLen = minOf(totalLen, length) - ihl
        if (payloadLen <= 0) return null
        return Ipv4(src, dst, proto, ihl, payloadLen)
    }

    fun parseTcp(buf: ByteArray, ip: Ipv4): Tcp? {
        val off = ip.payloadOffset
        // A TCP header is at least 20 bytes.
        if (ip.payloadLength < 20) return null
        val srcPort = u16(buf, off)
        val dstPort = u16(buf, off + 2)
        val seq = u32(buf, off + 4)
        val ack = u32(buf, off + 8)
        // Data offset is the high nibble of byte 12 in words: 0x50 gives 20, 0x80 gives 32 with
        // options.
        val dataOff = ((buf[off + 12].toInt() and 0xF0) shr 4) * 4
        if (dataOff < 20 || ip.payloadLength < dataOff) return null
        val flags = buf[off + 13].toInt() and 0xFF
        // May be zero for bare SYN, ACK or FIN segments, which are still returned, unlike empty
        // UDP.
        val payloadLen = ip.payloadLength - dataOff
        return Tcp(srcPort, dstPort, seq, ack, flags, dataOff, off + dataOff, payloadLen)
    }

    fun parseUdp(buf: ByteArray, ip: Ipv4): Udp? {
        val off = ip.payloadOffset
        if (ip.payloadLength < 8) return null
        val srcPort = u16(buf, off)
        val dstPort = u16(buf, off + 2)
        val len = u16(buf, off + 4)
        // The UDP length field is used only when it lies in 8..payloadLength, otherwise the IP
        // payload length is; e.g. len 30 in a 40-byte payload gives 22 data bytes, len 50 gives
        // 32. Empty datagrams return null.
        val payloadLen = (if (len in 8..ip.payloadLength) len else ip.payloadLength) - 8
        if (payloadLen <= 0) return null
        return Udp(srcPort, dstPort, off + 8, payloadLen)
    }

    /**
     * 构造一个 TCP 数据包（含 IP 头）。返回完整 IP 报文字节数组。
     */
    fun buildTcp(
        srcIp: Int,
        dstIp: Int,
        srcPort: Int,
        dstPort: Int,
        seq: Long,
        ack: Long,
        flags: Int,
        payload: ByteArray?,
        payloadOff: Int = 0,
        payloadLen: Int = 0
    ): ByteArray {
        // Fixed header sizes with no options; the IP total length field and the TCP data offset
        // below depend on them.
        val ipHdr = 20
        val tcpHdr = 20
        val total = ipHdr + tcpHdr + payloadLen
        val p = ByteArray(total)

        // IPv4 头 ---------------------------------------------------
        p[0] = 0x45.toByte()
        p[1] = 0
        putU16(p, 2, total)
        putU16(p, 4, 0)                 // id
        // 0x4000 sets only the Don't Fragment bit, with fragment offset zero.
        putU16(p, 6, 0x4000)           // DF
        p[8] = 64                       // TTL
        p[9] = PROTO_TCP.toByte()
        // The header checksum covers its own field, so it must be zero before summing.
        putU16(p, 10, 0)                // cksum (后填)
        putBe32(p, 12, srcIp)
        putBe32(p, 16, dstIp)
        putU16(p, 10, checksum(p, 0, ipHdr))

        // TCP 头 ---------------------------------------------------
        val t = ipHdr
        putU16(p, t, srcPort)
        putU16(p, t + 2, dstPort)
        putBe32(p, t + 4, seq)
        putBe32(p, t + 8, ack)
        // Data offset 5 words must match tcpHdr.
        p[t + 12] = (5 shl 4).toByte() // data offset = 5 (20B)
        p[t + 13] = flags.toByte()
        // Advertises the largest window a 16-bit field holds, with no scaling option.
        putU16(p, t + 14, 0xFFFF)      // window
        putU16(p, t + 16, 0)           // checksum placeholder
        putU16(p, t + 18, 0)

        // With a null payload or payloadLen 0 a header-only segment is built; payloadLen defaults
        // to 0, so a payload passed without a length is not sent.
        if (payload != null && payloadLen > 0) {
            System.arraycopy(payload, payloadOff, p, t + tcpHdr, payloadLen)
        }

        // TCP 校验和（伪头）
        val pseudo = ByteArray(12 + tcpHdr + payloadLen)
        // The pseudo-header is source, destination, a zero byte, protocol and TCP length, then a
        // copy of the TCP header and payload whose checksum field is still zero.
        putBe32(pseudo, 0, srcIp)
        putBe32(pseudo, 4, dstIp)
        pseudo[8] = 0
        pseudo[9] = PROTO_TCP.toByte()
        putU16(pseudo, 10, tcpHdr + payloadLen)
        System.arraycopy(p, t, pseudo, 12, tcpHdr + payloadLen)
        putU16(p, t + 16, checksum(pseudo, 0, pseudo.size))
        return p
    }

    /**
     * Same layout as buildTcp with an 8-byte UDP header; the identification and TOS bytes stay
     * zero from array creation.
     */
    fun buildUdp(
        srcIp: Int,
        dstIp: Int,
        srcPort: Int,
        dstPort: Int,
        payload: ByteArray,
        payloadOff: Int,
        payloadLen: Int
    ): ByteArray {
        val total = 20 + 8 + payloadLen
        val p = ByteArray(total)
        p[0] = 0x45.toByte()
        putU16(p, 2, total)
        putU16(p, 6, 0x4000)
        p[8] = 64
        p[9] = PROTO_UDP.toByte()
        putBe32(p, 12, srcIp)
        putBe32(p, 16, dstIp)
        putU16(p, 10, checksum(p, 0, 20))

        val u = 20
        putU16(p, u, srcPort)
        putU16(p, u + 2, dstPort)
        putU16(p, u + 4, 8 + payloadLen)
        putU16(p, u + 6, 0)
        System.arraycopy(payload, payloadOff, p, u + 8, payloadLen)
        // UDP 校验和（伪头），结果为 0 时改写为 0xFFFF
        val pseudo = ByteArray(12 + 8 + payloadLen)
        putBe32(pseudo, 0, srcIp)
        putBe32(pseudo, 4, dstIp)
        pseudo[8] = 0
        pseudo[9] = PROTO_UDP.toByte()
        putU16(pseudo, 10, 8 + payloadLen)
        System.arraycopy(p, u, pseudo, 12, 8 + payloadLen)
        var sum = checksum(pseudo, 0, pseudo.size)
        // A zero UDP checksum means none was computed, so a computed 0 is sent as 0xFFFF, its
        // ones' complement equivalent.
        if (sum == 0) sum = 0xFFFF
        putU16(p, u + 6, sum)
        return p
    }

    /**
     * 构造 ICMP Destination Unreachable (Port unreachable)。
     * 当内层收到 UDP 包但目标端口没有服务时用来回复。
     */
    fun buildIcmpPortUnreachable(srcIp: Int, dstIp: Int, origPacket: ByteArray, origLen: Int): ByteArray {
        // Quotes the original IP header plus 8 bytes, clamped to 20..28: origLen 100 gives 28, 24
        // gives 24. origPacket must hold at least this many bytes, and 28 covers header plus 8
        // bytes only when that header has no options.
        val icmpData = minOf(origLen, 28).coerceAtLeast(20)  // IP头(20) + 前8字节
        val total = 20 + 8 + icmpData
        val p = ByteArray(total)
        p[0] = 0x45.toByte()
        putU16(p, 2, total)
        putU16(p, 4, 0)
        putU16(p, 6, 0x4000)
        p[8] = 64
        // Protocol 1 is ICMP.
        p[9] = 1  // ICMP
        putBe32(p, 12, srcIp)
        putBe32(p, 16, dstIp)
        putU16(p, 10, checksum(p, 0, 20))
        // ICMP header
        val ic = 20
        p[ic] = 3       // type: destination unreachable
        p[ic + 1] = 3   // code: port unreachable
        putU16(p, ic + 2, 0)  // checksum placeholder
        putU16(p, ic + 4, 0)
        // original IP header + first 8 bytes
        System.arraycopy(origPacket, 0, p, ic + 8, icmpData)
        // The ICMP checksum covers only the ICMP header and quoted data, with no pseudo-header.
        putU16(p, ic + 2, checksum(p, ic, 8 + icmpData))
        return p
    }

    // ---- 工具函数 --------------------------------------------------------
    fun checksum(data: ByteArray, off: Int, len: Int): Int {
        // Ones' complement sum over big-endian 16-bit words, kept in a Long so carries are not
        // lost before folding.
        var sum = 0L
        var i = off
        val end = off + len
        while (i + 1 < end) {
            sum += (((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)).toLong()
            i += 2
        }
        // An odd trailing byte is summed as the high byte of a word with a zero low byte.
        if (i < end) sum += ((data[i].toInt() and 0xFF) shl 8).toLong()
        // Folds carries back in until 16 bits remain; e.g. 0x12345 becomes 0x2345 + 0x1 = 0x2346.
        while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
        return (sum.inv() and 0xFFFF).toInt()
    }

    /**
     * Unsigned 16-bit big-endian read, always 0..65535.
     */
    fun u16(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 8) or (b[off + 1].toInt() and 0xFF)

    /**
     * Returns Long so values at or above 2^31 stay positive, as TCP sequence numbers need.
     */
    fun u32(b: ByteArray, off: Int): Long =
        ((b[off].toLong() and 0xFF) shl 24) or ((b[off + 1].toLong() and 0xFF) shl 16) or
            ((b[off + 2].toLong() and 0xFF) shl 8) or (b[off + 3].toLong() and 0xFF)

    /**
     * Same bytes as u32 but as Int, which can be negative; used for addresses that are only
     * compared and written back.
     */
    fun be32(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or ((b[off + 1].toInt() and 0xFF) shl 16) or
            ((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)

    fun putU16(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v shr 8) and 0xFF).toByte()
        b[off + 1] = (v and 0xFF).toByte()
    }

    fun putBe32(b: ByteArray, off: Int, v: Int) {
        b[off] = ((v ushr 24) and 0xFF).toByte()
        b[off + 1] = ((v ushr 16) and 0xFF).toByte()
        b[off + 2] = ((v ushr 8) and 0xFF).toByte()
        b[off + 3] = (v and 0xFF).toByte()
    }

    /**
     * Only the low 32 bits of the Long are written, so sequence numbers past 2^32 wrap.
     */
    fun putBe32(b: ByteArray, off: Int, v: Long) = putBe32(b, off, v.toInt())

    fun ipToString(ip: Int): String =
        "${(ip ushr 24) and 0xFF}.${(ip ushr 16) and 0xFF}.${(ip ushr 8) and 0xFF}.${ip and 0xFF}"

    fun buffer(size: Int): ByteArray = ByteArray(size)

    fun wrap(b: ByteArray): ByteBuffer = ByteBuffer.wrap(b)
}
