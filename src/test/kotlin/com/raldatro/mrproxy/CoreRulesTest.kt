/*
 * Pins down Packet's IPv4, TCP, UDP and ICMP building and parsing and DnsUtil's cache key and TTL
 * reading, using hand-made byte arrays. Packets come from Packet's own builders or from the
 * question helper, and are then padded, altered or cut short. The tests check what the parsers
 * refuse, which length field bounds a payload, and that checksums over built headers come to zero.
 */
package com.raldatro.mrproxy

import com.raldatro.mrproxy.core.DnsUtil
import com.raldatro.mrproxy.core.Packet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The packet and DNS rules the tunnel engine rests on. */
class CoreRulesTest {
    /**
     * Takes ints so that byte values above 0x7F can be written plainly. toByte keeps the low eight
     * bits, so 0xC0 becomes -64.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /**
     * The built segment is 20 IP + 20 TCP + 8 payload = 48 bytes. Eight bytes of padding make 56,
     * yet the IP payload stays 48 - 20 = 28, taken from the total length. A first byte of 0x60
     * carries version 6 and is refused, and 19 bytes cannot hold the 20-byte header.
     */
    @Test fun ipv4ParsingRejectsWhatItCannotCarryAndTrustsOnlyTheTotalLength() {
        val tcp = Packet.buildTcp(0x0A420001, 0x7F000001, 40000, 80, 1, 0, 0x02, bytes(1, 2, 3, 4, 5, 6, 7, 8), 0, 8)
        assertNull("IPv6", Packet.parseIpv4(bytes(0x60, *IntArray(39)), 40))
        assertNull("shorter than its header", Packet.parseIpv4(tcp, 19))
        val padded = tcp + ByteArray(8)
        val ip = Packet.parseIpv4(padded, padded.size)!!
        assertEquals("trailing bytes past the total length", 28, ip.payloadLength)
        val seg = Packet.parseTcp(padded, ip)!!
        assertEquals(8, seg.payloadLength); assertEquals(40, seg.payloadOffset)
        assertEquals(true, seg.isSyn); assertEquals(false, seg.isAck)
        // Byte 32 is 20 (the IP header) + 12, the TCP offset byte; its high nibble 6 counts 4-byte
        // words, so the offset goes from 40 to 44.
        tcp[32] = 0x60  // data offset 24 bytes: the payload starts after the options
        assertEquals(44, Packet.parseTcp(tcp, Packet.parseIpv4(tcp, tcp.size)!!)!!.payloadOffset)
    }

    /**
     * The built datagram is 20 + 8 + 5 = 33 bytes. A checksum of 0 over its first 20 bytes means
     * the IP header checksum verifies. Offset 24 is the UDP length field, and the payload stays 33
     * - 20 - 8 = 5 even though that field says 500.
     */
    @Test fun udpLengthIsTrustedOnlyWithinTheIpPayloadAndChecksumsVerify() {
        val udp = Packet.buildUdp(1, 2, 5353, 53, bytes(9, 8, 7, 6, 5), 0, 5)
        assertEquals(0, Packet.checksum(udp, 0, 20))
        Packet.putU16(udp, 24, 500)  // a UDP length past the packet: the IP payload decides
        assertEquals(5, Packet.parseUdp(udp, Packet.parseIpv4(udp, udp.size)!!)!!.payloadLength)
        // The single byte 0x01 is summed as 0x0100, and its one's complement is 0xFEFF.
        assertEquals("odd length counts its last byte high", 0xFEFF, Packet.checksum(bytes(1), 0, 1))
        // Byte 20 is the ICMP type, 3 (destination unreachable), and the ICMP checksum over
        // everything after the IP header verifies.
        val icmp = Packet.buildIcmpPortUnreachable(2, 1, udp, udp.size)
        assertEquals(3, icmp[20].toInt()); assertEquals(0, Packet.checksum(icmp, 20, icmp.size - 20))
    }

    /**
     * Builds a 12-byte header with all counts zero, then length-prefixed labels, the root byte 0,
     * and the type and class as 16-bit fields. "a.test" gives 1 a 6 t e s t 0, then 0 1 0 1. Only
     * the low byte of type and class is set, so both stay below 256.
     */
    private fun question(name: String, qclass: Int, type: Int = 1): ByteArray {
        val labels = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }
        return ByteArray(12) + labels.toByteArray() + bytes(0, 0, type, 0, qclass)
    }

    /**
     * The key is the lower-cased name with a trailing dot, then "|" and the type. Class 3 gives no
     * key, and so do 16 zero bytes, whose empty name is followed by too few bytes.
     */
    @Test fun dnsCacheKeysAreCaseFoldedAndOnlyForClassIn() {
        assertEquals("example.test.|1", DnsUtil.cacheKey(question("Example.TEST", 1)))
        assertEquals("example.test.|28", DnsUtil.cacheKey(question("example.test", 1, 28)))
        assertNull(DnsUtil.cacheKey(question("example.test", 3)))
        assertNull(DnsUtil.cacheKey(bytes(*IntArray(16))))
    }

    /**
     * Bytes 5, 7 and 9 are the low bytes of the question, answer and authority counts. Both
     * records name offset 12 through the 0xC0 pointer.
     */
    @Test fun dnsTtlIsTheSmallestOverAnswersAndAuthorityAndNullWhenMalformed() {
        val q = question("a.test", 1)
        q[5] = 1; q[7] = 1; q[9] = 1  // one question, one answer, one authority record
        val answer = bytes(0xC0, 12, 0, 1, 0, 1, 0, 0, 1, 44, 0, 4, 10, 0, 0, 1)  // TTL 300
        val authority = bytes(0xC0, 12, 0, 2, 0, 1, 0, 0, 0, 60, 0, 0)  // TTL 60
        assertEquals(60, DnsUtil.minTtl(q + answer + authority))
        // The header still counts an authority record that is not there, so parsing runs out of
        // bytes and gives null instead of 300.
        assertNull(DnsUtil.minTtl(q + answer))
    }
}
