/*
 * Redeems a code through the API and writes the result message and error flag into shared UI
 * state. On success it also reloads the profile into both the UI state and ProxyManager.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState

import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.UserProfile

internal suspend fun appRootRedeem(
    api: Api,
    code: String,
    redeemErr: MutableState<Boolean>,
    redeemMsg: MutableState<String?>,
    profile: MutableState<UserProfile?>,
    redeemLoading: MutableState<Boolean>,
) {
    runCatching { api.redeem(code) }
        .onSuccess { message ->
            redeemErr.value = false
            redeemMsg.value = message
            ProxyManager.log(message)
            // Refresh the profile so the redeemed benefits show up
            runCatching { api.profile() }.onSuccess {
                profile.value = it
                ProxyManager.profile = it
            }
        }
        .onFailure {
            redeemErr.value = true
            redeemMsg.value = it.message ?: "兑换失败"
        }
    // Runs after either outcome, so the loading indicator always ends.
    redeemLoading.value = false
}
