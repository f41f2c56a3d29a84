/*
 * Settings value holder whose defaults allow registration, redeem and popups, require no invite,
 * and use zero days and limit.
 */
package com.raldatro.mrproxy.data

data class AppSettings(
    val registerEnabled: Boolean = true,
    val inviteRequired: Boolean = false,
    val defaultDays: Int = 0,
    val defaultLimitGb: Int = 0,
    val redeemEnabled: Boolean = true,
    val noticePopup: Boolean = true,
    val supportNote: String = ""
)
