package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.ApiException
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.UserProfile

// Checks that the server is reachable and the account is usable.
// Returns a message explaining why the app cannot be used, or null when it can.
private suspend fun appRootPassGate(
    api: Api,
    store: AuthStore,
    serverChecking: MutableState<Boolean>,
    serverOnline: MutableState<Boolean>,
    serverMessage: MutableState<String?>,
    profile: MutableState<UserProfile?>,
    stage: MutableState<Stage>,
): String? {
    serverChecking.value = true
    return try {
        val online = api.probe()
        if (!online) {
            serverOnline.value = false
            serverMessage.value = "无法连接服务器，暂时无法使用，请检查网络后重试"
            return serverMessage.value
        }
        // The profile is stored and the server marked online before the expiry and quota checks,
        // so a blocked account still shows its details.
        val p = api.profile()
        profile.value = p
        ProxyManager.setProfile(p)
        serverOnline.value = true
        serverMessage.value = null
        val nowSec = System.currentTimeMillis() / 1000
        // An expireAt of zero or less means no expiry. The comparison is in epoch seconds.
        if (p.expireAt > 0 && p.expireAt <= nowSec) return "账号已到期，续费后才能使用"
        if (p.quotaExhausted) return "可用流量已用尽，兑换或购买流量后才能使用"
        null
    } catch (e: ApiException) {
        // A 401 does not mark the server offline.
        if (e.code == 401) {
            // Stored session was rejected; go back to sign-in
            store.clear()
            profile.value = null
            ProxyManager.setProfile(null)
            stage.value = Stage.AUTH
            "登录状态已失效，请重新登录"
        } else {
            serverOnline.value = false
            serverMessage.value = if (e.isNetworkError()) {
                "无法连接服务器，暂时无法使用，请检查网络后重试"
            } else {
                e.message ?: "账号校验失败，暂时无法使用"
            }
            serverMessage.value
        }
    } catch (e: Exception) {
        serverOnline.value = false
        serverMessage.value = "无法连接服务器，暂时无法使用，请检查网络后重试"
        serverMessage.value
    } finally {
        // Runs on every exit, including the early return and both catches, so the checking flag
        // never stays set.
        serverChecking.value = false
    }
}
