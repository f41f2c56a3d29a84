/*
 * Names which overlay is open; logout resets it to NONE.
 */
package com.raldatro.mrproxy

internal enum class Overlay { NONE, ACCOUNT, NOTICES, REDEEM, UPDATE }
