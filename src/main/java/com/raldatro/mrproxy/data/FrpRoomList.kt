/*
 * Immutable holder pairing a room list with byte usage, room limit, host and window values.
 */
package com.raldatro.mrproxy.data

data class FrpRoomList(
    val rooms: List<FrpRoom>,
    val usedBytes: Long,
    val maxRooms: Int,
    val host: String,
    val onlineWindow: Int
)
