/*
 * Answers DNS queries per upstream server IP, first from an in-memory cache bounded by TTL and
 * size, otherwise through a per-server Pipe that carries many queries over one stream taken from
 * the preconnect pool and opened to port 53. lookup checks the cache, calls exchange and stores a
 * copy of the reply with its id zeroed. exchange reuses or creates the server's pipe and retries
 * once on a new pipe. Each pipe has a reader thread that hands replies to waiting senders by
 * rewritten id, and an idle thread that closes it after about 90 seconds without use.
 */
package com.raldatro.mrproxy.core

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class DnsRelay(private val node: NodeParams, private val preconnect: PreconnectPool) {

    /**
     * Nothing here clears this once set, so after stop() only cache hits still get answers.
     */
    @Volatile private var stopped = false
    // Access-ordered LRU cache capped at 2000 entries.
    private val cache = object : LinkedHashMap<String, Entry>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > 2000
    }
    /**
     * All cache access goes through this lock because an access-ordered LinkedHashMap reorders
     * itself even on get.
     */
    private val cacheLock = Any()
    private val pipes = ConcurrentHashMap<String, Pipe>()

    fun stop() {
        stopped = true
        // Each close() also removes its own pipe from the map; clear() then drops any pipe that is
        // still left.
        pipes.values.forEach { it.close() }
        pipes.clear()
    }

    fun lookup(serverIp: String, query: ByteArray): ByteArray? {
        val id = Packet.u16(query, 0)
        // A null key means the question can't be cached, which skips both the cache read and the
        // store; a type-1 query for a.b. via server S gives the key "S|a.b.|1".
        val key = DnsUtil.cacheKey(query)?.let { "$serverIp|$it" }
        if (key != null) synchronized(cacheLock) {
            cache[key]?.let {
                // Expired entries are removed only when they are looked up; otherwise they stay
                // until LRU eviction.
                if (it.expireAt > System.currentTimeMillis()) {
                    return it.resp.copyOf().also { r -> Packet.putU16(r, 0, id) }
                }
                cache.remove(key)
            }
        }
        val resp = exchange(serverIp, query) ?: return null
        if (key != null) {
            // Worked values: no records gives 60 seconds, a TTL of 0 becomes 1, and 86400 becomes
            // 3600. A u32 TTL above Int.MAX_VALUE turns negative through toInt and also becomes 1.
            val ttl = (DnsUtil.minTtl(resp) ?: 60).coerceIn(1, 3600)
            // Cached copies carry id 0; the caller's id is patched in on a hit.
            val store = resp.copyOf().also { r -> Packet.putU16(r, 0, 0) }
            synchronized(cacheLock) {
                cache[key] = Entry(store, System.currentTimeMillis() + ttl * 1000L)
            }
        }
        return resp
    }

    // Sends over the pooled pipe for this server, retrying once on a fresh pipe.
    private fun exchange(serverIp: String, query: ByteArray): ByteArray? {
        if (stopped) return null
        // Double-checked under the pipes lock, so concurrent lookups for one server share a single
        // pipe.
        val pipe = pipes[serverIp] ?: synchronized(pipes) {
            pipes[serverIp] ?: Pipe(serverIp).also { pipes[serverIp] = it }
        }
        pipe.send(query)?.let { return it }
        // close() removes this pipe from the map, and the retry then installs a new one; a second
        // failure returns null with no further attempt.
        pipe.close()
        if (stopped) return null
        return synchronized(pipes) { Pipe(serverIp).also { pipes[serverIp] = it } }.send(query)
    }

    class Entry(val resp: ByteArray, val expireAt: Long)

    // DNS-over-TCP style framing (2-byte length prefix) over a single VLESS stream,
    // with responses matched back to requests by rewritten query id.
    private inner class Pipe(private val serverIp: String) {
        /**
         * The stream is null if acquire or openTarget throws, and a stream whose openTarget failed
         * is closed before the exception is swallowed.
         */
        private val stream: VlessStream? = try {
            preconnect.acquire().also { s -> try { s.openTarget(serverIp, 53, true) } catch (e: Exception) { s.close(); throw e } }
        } catch (e: Exception) { null }
        private val pending = ConcurrentHashMap<Int, ArrayBlockingQueue<ByteArray>>()
        private val ids = AtomicInteger(1)
        @Volatile private var lastUse = System.currentTimeMillis()
        @Volatile private var dead = false

        init {
            val s = stream
            if (s == null) dead = true
            else {
                s.setReadTimeout(0)
                thread(isDaemon = true, name = "mr-dns-rx") {
                    try {
                        val lenBuf = ByteArray(2)
                        // Each frame is a 2-byte length followed by that many bytes; a false
                        // return from readFully ends the loop and closes the pipe.
                        while (!dead && !stopped && s.readFully(lenBuf)) {
                            val n = Packet.u16(lenBuf, 0)
                            // 12 is the DNS header size, so a shorter or oversized length is
                            // treated as a broken stream.
                            if (n !in 12..4096) break
                            val resp = ByteArray(n)
                            if (!s.readFully(resp)) break
                            // A reply whose sender already timed out has no slot left in pending
                            // and is dropped.
                            pending.remove(Packet.u16(resp, 0))?.offer(resp)
                        }
                    } catch (_: Exception) {
                    } finally { close() }
                }
                // Idleness is checked every 15 s, so a pipe unused for more than 90 s is closed
                // between 90 and 105 s after its last send.
                thread(isDaemon = true, name = "mr-dns-idle") {
                    while (!dead && !stopped) {
                        try { Thread.sleep(15000) } catch (_: InterruptedException) { break }
                        if (System.currentTimeMillis() - lastUse > 90000) { close(); break }
                    }
                }
            }
        }

        fun send(query: ByteArray): ByteArray? {
            val s = stream ?: return null
            if (dead) return null
            lastUse = System.currentTimeMillis()
            // The counter starts at 1, so the first id is 2; masking wraps 65536 to 0.
            val id = ids.incrementAndGet() and 0xFFFF
            // The caller's array is left untouched, and its original id is restored on the reply
            // at the return.
            val q = query.copyOf().also { Packet.putU16(it, 0, id) }
            val slot = ArrayBlockingQueue<ByteArray>(1)
            pending[id] = slot
            try {
                val framed = ByteArray(q.size + 2)
                Packet.putU16(framed, 0, q.size)
                System.arraycopy(q, 0, framed, 2, q.size)
                // Writes are serialized so frames from concurrent senders don't interleave on the
                // stream.
                synchronized(this) { s.writeVlessPayload(framed, 0, framed.size) }
                // A timeout returns null without closing the pipe; exchange then closes it and
                // retries.
                val resp = slot.poll(4, TimeUnit.SECONDS) ?: return null
                // This catches the empty array that close() offers to wake waiting senders.
                if (resp.size < 12) return null
                Packet.putU16(resp, 0, Packet.u16(query, 0))
                return resp
            } catch (e: Exception) {
                close()
                return null
            } finally {
                pending.remove(id)
            }
        }

        fun close() {
            // A pipe that never got a stream is already dead and has nothing to release.
            if (dead && stream == null) return
            dead = true
            try { stream?.close() } catch (_: Exception) {}
            // The two-argument remove drops the entry only if it still maps to this pipe, so a
            // replacement pipe stays registered.
            pipes.remove(serverIp, this)
            // Wake any waiting senders with an empty (invalid) response.
            pending.values.forEach { it.offer(ByteArray(0)) }
            pending.clear()
        }
    }
}
