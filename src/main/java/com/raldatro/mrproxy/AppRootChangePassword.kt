/*
 * Changes the account password through the API and writes the outcome into two shared UI states: a
 * message and an error flag.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState

import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api

internal suspend fun appRootChangePassword(
    api: Api,
    oldPassword: String,
    newPassword: String,
    msgError: MutableState<Boolean>,
    msg: MutableState<String?>
) {
    runCatching { api.changePassword(oldPassword, newPassword) }
        .onSuccess {
            msgError.value = false
            msg.value = "密码已更新，请牢记新密码"
            ProxyManager.log("登录密码已更新")
        }
        .onFailure {
            msgError.value = true
            // Uses the exception's own message when it has one; otherwise shows a fixed failure
            // text.
            msg.value = it.message ?: "修改失败"
        }
}
