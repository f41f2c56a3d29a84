/*
 * Immutable value holding a node's name, host, port, path and uuid.
 */
package com.raldatro.mrproxy.data

data class UserNode(
    val name: String,
    val host: String,
    val port: Int,
    val path: String,
    val uuid: String
)
