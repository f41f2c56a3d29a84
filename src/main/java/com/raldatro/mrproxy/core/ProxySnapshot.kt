package com.raldatro.mrproxy.core

/**
 * One immutable view of the tunnel: state, last error, connect time (epoch ms), byte totals,
 * per-second speeds, open connections and the node latency (negative = not measured).
 */
data class ProxySnapshot(
    val status: ProxyStatus = ProxyStatus.IDLE,
    val error: String? = null,
    val connectedAt: Long = 0L,
    val rxBytes: Long = 0L,
    val txBytes: Long = 0L,
    val rxSpeed: Long = 0L,
    val txSpeed: Long = 0L,
    val connections: Int = 0,
    val latencyMs: Int = -1,
)
