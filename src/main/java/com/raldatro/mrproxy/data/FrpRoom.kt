/*
 * Room record. endpoint is empty for a blank host, else host:port, e.g. a.b and 7000 give
 * a.b:7000.
 */
package com.raldatro.mrproxy.data

data class FrpRoom(
    val id: Long,
    val name: String,
    val roomKey: String,
    val host: String,
    val port: Int,
    val enabled: Boolean,
    val online: Boolean,
    val usedBytes: Long,
    val lastSeenAt: Long,
    val createdAt: Long,
    val note: String
) {
    val endpoint: String get() = if (host.isBlank()) "" else "$host:$port"
}
