/*
 * Holds one node's connection settings; sni defaults to host.
 */
package com.raldatro.mrproxy.core

class NodeParams(
    val host: String,
    val port: Int,
    val path: String,
    val uuid: String,
    val sni: String = host,
)
