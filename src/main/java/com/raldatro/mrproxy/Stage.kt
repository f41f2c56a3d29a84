/*
 * Names the app's screen stage; logout returns it to AUTH.
 */
package com.raldatro.mrproxy

internal enum class Stage { SPLASH, AUTH, HOME }
