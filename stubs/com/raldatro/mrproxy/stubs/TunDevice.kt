// Stand-in for the host's VPN interface (the tun device), which only a real Android device has.
// A Robolectric shadow of VpnService.Builder: the service's own Builder calls run (the String
// overloads need InetAddress.parseNumericAddress, which the JVM lacks, and are taken as given),
// and establish() hands the service one end of a Unix SOCK_SEQPACKET socket pair, so that, as on
// a tun, each read and write on its one descriptor carries one whole IP packet. The other end is
// the host's: TunDevice.last sends packets in and reads the replies.
package com.raldatro.mrproxy.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    // The addresses, routes and DNS servers are the host's business: the stand-in takes them as given.
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val sv = IntArray(2)
        check(LibC.I.socketpair(1 /* AF_UNIX */, 5 /* SOCK_SEQPACKET */, 0, sv) == 0) { "socketpair failed" }
        val pfd = onSocket(sv[0]) { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_WRITE) }
        TunDevice.last = TunDevice(onSocket(sv[1]) { RandomAccessFile(it, "rw") })
        return pfd
    }

    private interface LibC : Library {
        fun socketpair(domain: Int, type: Int, protocol: Int, sv: IntArray): Int
        fun dup2(from: Int, to: Int): Int
        fun close(fd: Int): Int
        companion object { val I: LibC = Native.load("c", LibC::class.java) }
    }

    /** Java can't open a socket as a file: a temp file is opened, then the socket is put on its descriptor. */
    private fun <T> onSocket(socket: Int, open: (File) -> T): T {
        val f = File.createTempFile("tun", ".fd")
        val opened = open(f)
        val fd = File("/proc/self/fd").list()!!.mapNotNull { it.toIntOrNull() }
            .first { runCatching { Files.readSymbolicLink(Paths.get("/proc/self/fd/$it")).toString() == f.path }.getOrDefault(false) }
        LibC.I.dup2(socket, fd); LibC.I.close(socket); f.delete()
        return opened
    }
}

/** The host's end of an established interface: what the device would show other programs. */
class TunDevice(private val end: RandomAccessFile) {
    private val received = LinkedBlockingQueue<ByteArray>()

    init {
        thread(isDaemon = true, name = "tun-host") {
            val buf = ByteArray(65536)
            while (true) {
                val n = try { end.read(buf) } catch (e: Exception) { -1 }
                if (n <= 0) break
                received.add(buf.copyOf(n))
            }
        }
    }

    /** Hands one IP packet to the app, as the kernel does with what other programs send. */
    fun send(packet: ByteArray) = end.write(packet)

    /** The next IP packet the app wrote, or null after [timeoutMs]. */
    fun receive(timeoutMs: Long = 10_000): ByteArray? = received.poll(timeoutMs, TimeUnit.MILLISECONDS)

    fun close() = runCatching { end.close() }

    companion object { @Volatile var last: TunDevice? = null }
}
