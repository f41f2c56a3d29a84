package com.raldatro.mrproxy

import android.content.Context
import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.UserProfile

// Reports pending traffic usage before stopping the VPN service.
internal class AppRootFlushUsageAndStop(
    private val store: AuthStore,
    private val reportedBytes: MutableState<Long>,
    private val api: Api,
    private val profile: MutableState<UserProfile?>,
    private val context: Context
) {
    suspend operator fun invoke() {
        // Usage is flushed first; if appRootFlushUsage throws, appRootStopVpnService is never reached.
        appRootFlushUsage(store, reportedBytes, api, profile)
        appRootStopVpnService(context)
        // The session has ended, so the next one counts reported usage from zero.
        writeReportedBytes(reportedBytes, 0L)
    }
}
