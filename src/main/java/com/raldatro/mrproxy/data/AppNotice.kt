/*
 * Immutable value holder for one notice with its flags and creation time.
 */
package com.raldatro.mrproxy.data

data class AppNotice(
    val id: Long,
    val title: String,
    val content: String,
    val level: String,
    val pinned: Boolean,
    val popup: Boolean,
    val createdAt: Long
)
