/*
 * Runs a foreground VPN that sends all IPv4 traffic through a TunnelEngine connected to one node,
 * and reports its state to ProxyManager. A start intent carrying host, port, path and uuid shows
 * the notification, builds the tun interface, starts the engine and then starts a once-a-second
 * speed ticker on the main looper. A stop intent, a revocation by the system or a setup failure
 * all go through stopTunnel. The tun descriptor, the engine and the ticker are the shared state,
 * and releaseTunnel always clears them together. Engine callbacks are passed unchanged to
 * ProxyManager.
 */
package com.raldatro.mrproxy.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.raldatro.mrproxy.MainActivity
import com.raldatro.mrproxy.core.NodeParams
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.core.TunnelEngine
import com.raldatro.mrproxy.core.TunnelListener
import java.util.concurrent.atomic.AtomicLong

/**
 * 前台 VPN 服务：建立 tun、跑隧道引擎、把状态回传给 ProxyManager。
 *
 * 全局模式：所有应用的流量都走节点。为避免自闭环，本应用本身通过
 * addDisallowedApplication 排除（自己的隧道直连节点，不进 tun）。
 */
class MrProxyVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.raldatro.mrproxy.START"
        const val ACTION_STOP = "com.raldatro.mrproxy.STOP"
        private const val CHANNEL_ID = "mr_proxy_vpn"
        private const val NOTI_ID = 1001
    }

    private var tun: ParcelFileDescriptor? = null
    private var engine: TunnelEngine? = null
    private val main = Handler(Looper.getMainLooper())
    private var speedTicker: Runnable? = null
    /**
     * These hold the totals read on the previous tick; zero means no earlier sample has been taken
     * yet.
     */
    private val lastRx = AtomicLong(0); private val lastTx = AtomicLong(0)

    private val listener = object : TunnelListener {
        override fun onTraffic(totalRx: Long, totalTx: Long, connections: Int) {
            ProxyManager.updateTraffic(totalRx, totalTx, connections)
        }
        override fun onLatency(ms: Int) { ProxyManager.updateLatency(ms) }
        override fun onLog(line: String) { ProxyManager.log(line) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopTunnel()
            return START_NOT_STICKY
        }
        // A null intent, which Android delivers when it recreates a sticky service, ends the
        // command without starting anything, as does a missing host or uuid; port defaults to 443
        // and path to "/".
        intent ?: return START_NOT_STICKY
        val host = intent.getStringExtra("host") ?: return START_NOT_STICKY
        val port = intent.getIntExtra("port", 443)
        val path = intent.getStringExtra("path") ?: "/"
        val uuid = intent.getStringExtra("uuid") ?: return START_NOT_STICKY

        startForegroundCompat("正在建立隧道…")
        startTunnel(NodeParams(host, port, path, uuid, host))
        return START_STICKY
    }

    private fun startTunnel(node: NodeParams) {
        // A start while a tunnel runs replaces it: the old engine, tun and ticker are let go first.
        releaseTunnel()
        ProxyManager.markConnecting()
        ProxyManager.log("连接节点 ${node.host}:${node.port}")
        try {
            val mtu = 1400
            val builder = Builder()
                .setSession("MR VPN")
                .setMtu(mtu)
                .addAddress("10.66.0.1", 30)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
            // 排除自身应用，防止隧道自身的流量又被劫持进 tun（自闭环）
            try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}

            // establish returns null when the app has not been granted VPN permission; that case
            // is turned into an exception so it takes the failure path below.
            val pfd = builder.establish()
                ?: throw IllegalStateException("VPN 建立失败，请检查系统授权")
            tun = pfd
            engine = TunnelEngine(pfd, node, mtu, listener).also { it.start() }

            ProxyManager.markConnected()
            ProxyManager.log("隧道已建立，全局流量 → ${node.host}")
            startSpeedTicker()
            updateNotification("已连接 · ${node.host}")
        } catch (e: Exception) {
            // Any setup failure is reported and then fully torn down, which also stops the
            // service.
            ProxyManager.markError(e.message ?: "连接失败")
            ProxyManager.log("连接失败：${e.message}")
            stopTunnel()
        }
    }

    private fun startSpeedTicker() {
        speedTicker = object : Runnable {
            override fun run() {
                val rx = ProxyManager.lastRx(); val tx = ProxyManager.lastTx()
                // Speed is not reported on the first tick. After that, totals moving from 5000 to
                // 7000 between ticks report 2000 for that second, and a falling total is clamped
                // to 0.
                if (lastRx.get() > 0) {
                    ProxyManager.updateSpeed(
                        (rx - lastRx.get()).coerceAtLeast(0), (tx - lastTx.get()).coerceAtLeast(0)
                    )
                }
                lastRx.set(rx); lastTx.set(tx)
                // The ticker reschedules itself. Because this same instance is kept in
                // speedTicker, removeCallbacks in releaseTunnel can cancel it.
                main.postDelayed(this, 1000)
            }
        }
        main.postDelayed(speedTicker!!, 1000)
    }

    /**
     * stopSelf leads to onDestroy, which calls releaseTunnel again. That second call does nothing
     * because the fields are already null.
     */
    private fun stopTunnel() {
        ProxyManager.markDisconnecting()
        releaseTunnel()
        ProxyManager.markIdle()
        ProxyManager.log("已断开连接")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        releaseTunnel()
        super.onDestroy()
    }

    private fun releaseTunnel() {
        speedTicker?.let { main.removeCallbacks(it) }; speedTicker = null
        engine?.stop(); engine = null
        // Close errors are swallowed so that tun is always reset to null.
        try { tun?.close() } catch (_: Exception) {}; tun = null
    }

    /**
     * Android calls this when the user or another VPN app takes the VPN away.
     */
    override fun onRevoke() {
        ProxyManager.log("系统撤销了 VPN 授权")
        stopTunnel()
        super.onRevoke()
    }

    // ---------- 前台通知 ----------
    private fun startForegroundCompat(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26. Creating a channel that already exists
        // again does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "代理连接状态", NotificationManager.IMPORTANCE_LOW)
            nm?.createNotificationChannel(ch)
        }
        startForeground(NOTI_ID, buildNotification(text))
    }
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)?.notify(NOTI_ID, buildNotification(text))
    }
    private fun buildNotification(text: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. Tapping the
        // notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
        return b.setContentTitle("MR VPN").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(open).setOngoing(true).build()
    }
}
