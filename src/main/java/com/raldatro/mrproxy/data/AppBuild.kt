/*
 * Compile-time constants for the build's version code, version name and platform.
 */
package com.raldatro.mrproxy.data

object AppBuild {
    const val VERSION_CODE = 9
    const val VERSION_NAME = "1.3.0"
    const val PLATFORM = "android"
}
