/*
 * Callbacks through which the tunnel engine reports latency, traffic and logs.
 */
package com.raldatro.mrproxy.core

interface TunnelListener {
    fun onLatency(ms: Int)
    fun onTraffic(totalRx: Long, totalTx: Long, connections: Int)
    fun onLog(line: String)
}
