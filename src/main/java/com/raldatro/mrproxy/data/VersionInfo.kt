/*
 * Immutable holder of update flags, version code and name, download URL and changelog.
 */
package com.raldatro.mrproxy.data

data class VersionInfo(
    val hasUpdate: Boolean,
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val changelog: String,
    val force: Boolean
)
