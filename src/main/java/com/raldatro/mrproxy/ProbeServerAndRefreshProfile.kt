/*
 * Probes the server and records whether it is reachable, plus a user-facing message when it is
 * not. Only when it is reachable does it fetch the profile, storing it in both the UI state and
 * ProxyManager.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.UserProfile

/** 探测服务器：探测成功后重新拉取 profile。 */
suspend fun probeServerAndRefreshProfile(
    api: Api,
    serverOnline: MutableState<Boolean>,
    serverMessage: MutableState<String?>,
    profile: MutableState<UserProfile?>,
) {
    val reachable = api.probe()
    serverOnline.value = reachable
    serverMessage.value =
        if (reachable) null else "无法连接服务器，暂时无法使用，请检查网络后重试"
    // Returning here leaves the profile state holding whatever value it had before.
    if (!reachable) {
        ProxyManager.log("服务器探测失败，已禁用代理")
        return
    }
    runCatching { api.profile() }
        .onSuccess {
            profile.value = it
            ProxyManager.profile = it
            ProxyManager.log("账号信息已刷新")
        }
        .onFailure { ProxyManager.log("刷新失败：${it.message}") }
}
