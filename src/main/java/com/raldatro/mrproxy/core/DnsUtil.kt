/*
 * Parses DNS wire-format messages just far enough for caching. cacheKey reads the first question's
 * name, type and class from offset 12. minTtl walks past the questions with skipName, then through
 * the answer and authority records to find their smallest TTL. Both return null on truncated or
 * malformed input instead of throwing.
 */
package com.raldatro.mrproxy.core

import kotlin.text.Charsets

object DnsUtil {
    /**
     * Returns the offset just past the name, or -1 if it runs off the end or has more than 256
     * labels. A compression pointer ends the name after 2 bytes without being followed; for
     * 3,'a','b','c',0 starting at 12, the result is 17.
     */
    private fun skipName(msg: ByteArray, start: Int): Int {
        var i = start
        var guard = 0
        while (i < msg.size && guard++ < 256) {
            val len = msg[i].toInt() and 0xFF
            when {
                len == 0 -> return i + 1
                (len and 0xC0) == 0xC0 -> return i + 2
                else -> i += len + 1
            }
        }
        return -1
    }

    // Key is "<lowercased qname>|<qtype>" for class IN questions only.
    fun cacheKey(msg: ByteArray): String? {
        // 17 is the 12-byte header plus the smallest question: a 1-byte root name and 4 bytes of
        // type and class.
        if (msg.size < 17) return null
        val sb = StringBuilder()
        var off = 12
        var guard = 0
        while (off < msg.size && guard++ < 128) {
            val len = msg[off].toInt() and 0xFF
            if (len == 0) { off++; break }
            if ((len and 0xC0) == 0xC0) { off += 2; break }
            // Labels longer than 63 bytes or cut short by the message end make the query
            // uncacheable.
            if (len > 63 || off + 1 + len > msg.size) return null
            sb.append(String(msg, off + 1, len, Charsets.US_ASCII)).append('.')
            off += len + 1
        }
        if (off + 4 > msg.size) return null
        val type = Packet.u16(msg, off)
        // Only class 1 is keyed; for example, Example.COM with type 1 gives "example.com.|1".
        if (Packet.u16(msg, off + 2) != 1) return null
        return sb.toString().lowercase() + "|" + type
    }

    // Smallest TTL across answer and authority records, or null if none or malformed.
    fun minTtl(msg: ByteArray): Int? {
        if (msg.size < 12) return null
        var off = 12
        val qd = Packet.u16(msg, 4)
        val an = Packet.u16(msg, 6)
        val ns = Packet.u16(msg, 8)
        repeat(qd) {
            off = skipName(msg, off)
            if (off < 0) return null
            // Skips the 4 bytes of type and class after each question name.
            off += 4
        }
        var min = Int.MAX_VALUE
        repeat(an + ns) {
            off = skipName(msg, off)
            if (off < 0 || off + 10 > msg.size) return null
            // The TTL sits 4 bytes into the fixed part, after type and class; the rdata is skipped
            // by its length. For TTLs of 300 and 60, the result is 60.
            val ttl = Packet.u32(msg, off + 4).toInt()
            val rdlen = Packet.u16(msg, off + 8)
            off += 10 + rdlen
            if (off > msg.size) return null
            if (ttl < min) min = ttl
        }
        return if (min != Int.MAX_VALUE) min else null
    }
}
