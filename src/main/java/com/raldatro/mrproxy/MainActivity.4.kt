package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.core.ProxyStatus
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.UserProfile
import com.raldatro.mrproxy.service.MrProxyVpnService

private suspend fun appRootFlushUsage(
    store: AuthStore,
    reportedBytes: MutableState<Long>,
    api: Api,
    profile: MutableState<UserProfile>
) {
    val snapshot = ProxyManager.snapshot
    val traffic = snapshot.rxBytes + snapshot.txBytes
    // A zero total means the counters restarted, so the reported baseline goes back to zero and
    // the next session counts from its start.
    if (traffic <= 0L) {
        appRootLambda19(reportedBytes, 0L)
        return
    }

    // Only traffic not yet reported is sent: with 5000 bytes in total and 3000 already reported,
    // the delta is 2000.
    val delta = traffic - appRootLambda18(reportedBytes)
    if (delta <= 0L || !store.isLoggedIn()) return

    val report = runCatching { api.reportUsage(delta) }
    if (report.isFailure) return

    // The baseline moves only after a successful report, so unreported bytes are included again in
    // the next delta.
    appRootLambda19(reportedBytes, traffic)

    // A failed profile refresh is ignored because the usage is already recorded.
    val remoteProfile = runCatching { api.profile() }
    if (remoteProfile.isSuccess) {
        appRootLambda16(profile, remoteProfile.getOrThrow())
        ProxyManager.setProfile(remoteProfile.getOrThrow())
    }
}

private fun appRootStopVpnService(context: android.content.Context) {
    runCatching {
        val intent = android.content.Intent(context, MrProxyVpnService::class.java).apply {
            action = "com.raldatro.mrproxy.STOP"
        }
        context.startService(intent)
    }
}

private suspend fun appRootFlushUsageWithHeartbeat(
    store: AuthStore,
    api: Api,
    reportedBytes: MutableState<Long>,
    usageFailStreak: MutableState<Int>,
    profile: MutableState<UserProfile>,
    serverOnline: MutableState<Boolean>,
    serverMessage: MutableState<String>,
    context: android.content.Context,
    fromHeartbeat: Boolean
) {
    val snapshot = ProxyManager.snapshot
    val traffic = snapshot.rxBytes + snapshot.txBytes
    if (traffic <= 0L) {
        appRootLambda19(reportedBytes, 0L)
        return
    }

    val delta = traffic - appRootLambda18(reportedBytes)
    if (delta <= 0L || !store.isLoggedIn()) return

    // Unlike appRootFlushUsage, an exception from reportUsage is not caught here and reaches the
    // caller.
    val ok = api.reportUsage(delta)
    if (!ok) {
        appRootLambda31(usageFailStreak, appRootLambda30(usageFailStreak) + 1)
        // Two failed heartbeat reports in a row while connected stop the proxy.
        if (fromHeartbeat && appRootLambda30(usageFailStreak) >= 2 && snapshot.status == ProxyStatus.CONNECTED) {
            appRootLambda22(serverOnline, false)
            appRootLambda28(serverMessage, "服务器连接已中断，代理已停止")
            ProxyManager.markError("服务器连接已中断，代理已停止")
            ProxyManager.log("连续上报失败，已自动断开，避免离线使用")
            appRootStopVpnService(context)
        }
        return
    }

    appRootLambda19(reportedBytes, traffic)
    // A success resets the streak, so only consecutive failures count toward a stop.
    appRootLambda31(usageFailStreak, 0)

    val remoteProfile = runCatching { api.profile() }
    if (remoteProfile.isSuccess) {
        appRootLambda16(profile, remoteProfile.getOrThrow())
        ProxyManager.setProfile(remoteProfile.getOrThrow())
    }
}
