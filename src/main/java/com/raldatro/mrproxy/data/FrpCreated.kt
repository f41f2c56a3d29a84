/*
 * Pairs an FrpRoom with a password string.
 */
package com.raldatro.mrproxy.data

data class FrpCreated(
    val room: FrpRoom,
    val password: String
)
