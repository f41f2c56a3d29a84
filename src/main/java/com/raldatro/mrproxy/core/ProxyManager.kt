/*
 * Holds the app-wide connection status, traffic figures, current profile and a log list in Compose
 * state, so the UI recomposes when they change. Each log, mark and update method runs its change
 * through post on the main thread, so callers on any thread never mutate this state concurrently
 * and changes apply in posting order. snapshot is always replaced with a new copy rather than
 * changed in place.
 */
package com.raldatro.mrproxy.core

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.raldatro.mrproxy.data.UserProfile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 单例状态：管理状态快照、流量统计、日志。
 * UI 通过 Compose State 订阅。
 */
object ProxyManager {

    var snapshot: ProxySnapshot by mutableStateOf(ProxySnapshot())
        private set

    val logs = mutableStateListOf<String>()

    /** 当前登录用户 */
    var profile: UserProfile? by mutableStateOf(null)

    private val main = Handler(Looper.getMainLooper())
    /**
     * SimpleDateFormat is used only inside post blocks, so only the main thread touches it.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA)

    /** 在主线程执行：已在主线程则直接执行，否则投递到主线程 */
    private fun post(block: () -> Unit) {
        // On the main thread the change is visible when the call returns; elsewhere it is applied
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            main.post { block() }
        }
    }

    fun log(line: String) {
        post {
            logs.add("${fmt.format(Date())}  $line")
            // Keeps at most 200 lines by dropping the oldest.
            if (logs.size > 200) logs.removeAt(0)
        }
    }

    fun markConnecting() = post {
        snapshot = snapshot.copy(status = ProxyStatus.CONNECTING, error = null)
    }

    fun markConnected() = post {
        snapshot = snapshot.copy(
            status = ProxyStatus.CONNECTED,
            connectedAt = System.currentTimeMillis(),
            error = null
        )
    }

    fun markDisconnecting() = post {
        snapshot = snapshot.copy(status = ProxyStatus.DISCONNECTING)
    }

    fun markIdle() = post {
        // Resets every field to its default except latency, which carries over.
        snapshot = ProxySnapshot(status = ProxyStatus.IDLE, latencyMs = snapshot.latencyMs)
    }

    fun markError(msg: String) = post {
        snapshot = snapshot.copy(status = ProxyStatus.ERROR, error = msg)
    }

    /**
     * Speeds are reset to 0 here, so updateSpeed must follow for nonzero speeds to show.
     */
    fun updateTraffic(rx: Long, tx: Long, conns: Int) = post {
        snapshot = snapshot.copy(
            rxBytes = rx,
            txBytes = tx,
            rxSpeed = 0,
            txSpeed = 0,
            connections = conns
        )
    }

    fun updateSpeed(rxSpeed: Long, txSpeed: Long) = post {
        snapshot = snapshot.copy(rxSpeed = rxSpeed, txSpeed = txSpeed)
    }

    fun updateLatency(ms: Int) = post {
        snapshot = snapshot.copy(latencyMs = ms)
    }

    /** 当前快照中的累计流量 */
    fun lastRx(): Long = snapshot.rxBytes
    /**
     * Like lastRx, reads snapshot without post, so off the main thread it may not yet include
     * updates still queued.
     */
    fun lastTx(): Long = snapshot.txBytes
}
