/*
 * Fetches the current profile from the server and mirrors it into UI state and ProxyManager,
 * setting a success or failure message.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.UserProfile

suspend fun profileSync(
    api: Api,
    profileState: MutableState<UserProfile?>,
    msgError: MutableState<Boolean>,
    msg: MutableState<String?>,
    refreshing: MutableState<Boolean>
) {
    runCatching {
        api.profile()
    }.onSuccess {
        profileState.value = it
        ProxyManager.profile = it
        msgError.value = false
        msg.value = "账号信息已同步"
    }.onFailure {
        msgError.value = true
        msg.value = it.message ?: "同步失败"
    }
    // Runs after either branch because runCatching keeps the exception from escaping, so the
    // refresh indicator clears on failure too.
    refreshing.value = false
}
