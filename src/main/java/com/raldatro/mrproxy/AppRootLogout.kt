package com.raldatro.mrproxy

import android.content.Context

import androidx.compose.runtime.MutableState

import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.core.ProxySnapshot
import com.raldatro.mrproxy.core.ProxyStatus
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.UserProfile

/**
 * Clears the local profile and the ProxyManager copy together, so neither keeps the logged-out
 * user.
 */
internal suspend fun appRootLogout(
    snapshot: ProxySnapshot,
    api: Api,
    store: AuthStore,
    reportedBytes: MutableState<Long>,
    profile: MutableState<UserProfile?>,
    context: Context,
    nickMsg: MutableState<String?>,
    tab: MutableState<Int>,
    msg: MutableState<String?>,
    overlay: MutableState<Overlay>,
    stage: MutableState<Stage>,
    isRegister: MutableState<Boolean>,
) {
    // Report pending usage and stop the VPN before the session ends
    if (snapshot.status == ProxyStatus.CONNECTED) {
        appRootFlushUsage(store, reportedBytes, api, profile)
        appRootStopVpnService(context)
    }
    api.logout()
    profile.value = null
    ProxyManager.profile = null
    nickMsg.value = null
    // Reset so the next account starts counting reported usage from zero, with no stale error.
    writeReportedBytes(reportedBytes, 0L)
    ProxyManager.markIdle()
    // Resets UI state so the next login starts on the first tab, with no overlay or stale message.
    tab.value = 0
    msg.value = null
    overlay.value = Overlay.NONE
    stage.value = Stage.AUTH
    isRegister.value = false
}
