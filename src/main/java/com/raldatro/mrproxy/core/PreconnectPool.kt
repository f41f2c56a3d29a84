/*
 * Keeps up to capacity VlessStream connections with finished handshakes ready, so acquire can
 * usually return one without connecting. Ready streams wait in the idle deque with their creation
 * time, while building counts handshakes in progress, and the sum of the two is what is compared
 * with capacity. start begins filling and runs a janitor thread that every 2 seconds drops expired
 * or closed streams from the head, refilling only if acquire was called within the last 60
 * seconds. stop halts both and closes idle streams; acquire still works after stop, but fillAll
 * does nothing while running is false.
 */
package com.raldatro.mrproxy.core

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * 预热连接池：后台补水。
 *
 * - 在后台保持 [capacity] 条已完成握手的空闲 VlessStream
 * - acquire() 优先从池中取（瞬间返回），不够则现建一条
 * - 每次 acquire 后异步补水，保持池水位
 * - idle 超过 [maxIdleMs] 自动丢弃
 */
class PreconnectPool(
    private val node: NodeParams,
    private val capacity: Int = 6,
    private val maxIdleMs: Long = 20_000L
) {
    /**
     * born is when the handshake finished; both the janitor and acquire compare it with maxIdleMs.
     */
    private class Slot(val stream: VlessStream, val born: Long)

    private val idle = ConcurrentLinkedDeque<Slot>()
    private val building = AtomicInteger(0)
    private val running = AtomicBoolean(false)
    /**
     * Written by acquire callers and read by the janitor thread. It starts at 0, so after the
     * first fill in start the janitor does not refill until acquire has been called.
     */
    @Volatile private var lastUseAt = 0L

    fun start() {
        running.set(true)
        fillAll()
        thread(isDaemon = true, name = "mr-preconnect-janitor") {
            while (running.get()) {
                try { Thread.sleep(2000) } catch (e: InterruptedException) { break }
                if (!running.get()) break
                val now = System.currentTimeMillis()
                // 清理过期
                while (true) {
                    // Streams are appended when their handshake finishes, so the head is oldest
                    // and the scan stops at the first fresh one; closed streams behind it stay
                    // until they reach the head or acquire discards them.
                    val s = idle.peekFirst() ?: break
                    if (now - s.born > maxIdleMs || s.stream.isClosed()) {
                        idle.pollFirst()
                        try { s.stream.close() } catch (e: Exception) {}
                    } else break
                }
                // 60 秒没用 → 停止补水（省电）
                if (now - lastUseAt < 60_000) {
                    fillAll()
                }
            }
        }
    }

    fun stop() {
        running.set(false)
        while (true) {
            val s = idle.pollFirst() ?: break
            try { s.stream.close() } catch (e: Exception) {}
        }
    }

    private fun fillAll() {
        var guard = 0
        // At most 16 launches per call; building rises before each thread starts, so the size
        // check normally stops the loop at capacity first.
        while (running.get() && guard++ < 16 && idle.size + building.get() < capacity) {
            fillAsync()
        }
    }

    private fun fillAsync() {
        if (!running.get()) return
        if (idle.size + building.get() >= capacity) return
        building.incrementAndGet()
        thread(isDaemon = true, name = "mr-preconnect") {
            try {
                val s = VlessStream(node.host, node.port, node.path, node.uuid, node.sni)
                s.handshake()
                // If stop ran during the handshake, the stream is closed instead of pooled.
                if (running.get()) idle.addLast(Slot(s, System.currentTimeMillis()))
                else try { s.close() } catch (e: Exception) {}
            } catch (e: Exception) {
                // 静默失败，下次循环再试
            } finally {
                // Runs on failure too, so a failed handshake frees its place for the next fill
                // round.
                building.decrementAndGet()
            }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun acquire(): VlessStream {
        // Refreshing this keeps the janitor refilling for the next 60 seconds.
        lastUseAt = System.currentTimeMillis()
        val now = lastUseAt
        while (true) {
            val slot = idle.pollFirst()
            // With the pool empty the caller waits for a fresh handshake, and its exceptions reach
            // the caller without fillAll being called.
            if (slot == null) {
                // 池子空了——现建一条
                val s = VlessStream(node.host, node.port, node.path, node.uuid, node.sni)
                s.handshake()
                fillAll()
                return s
            }
            // Stale or closed streams are discarded and the next one is tried.
            if (now - slot.born > maxIdleMs || slot.stream.isClosed()) {
                try { slot.stream.close() } catch (e: Exception) {}
                continue
            }
            fillAll()
            return slot.stream
        }
    }
}
