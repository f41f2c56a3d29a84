/*
 * Asks the server to change the nickname, then publishes the returned profile and a status message
 * through the caller's Compose states.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.UserProfile

suspend fun nicknameChange(
    api: Api,
    nick: String,
    profileState: MutableState<UserProfile?>,
    nickMsgError: MutableState<Boolean>,
    nickMsg: MutableState<String?>
) {
    runCatching {
        api.changeNickname(nick)
    }.onSuccess { profile ->
        profileState.value = profile
        // Stored in ProxyManager as well as UI state, so other code reading it sees the new
        // nickname.
        ProxyManager.profile = profile
        nickMsgError.value = false
        nickMsg.value = "昵称已更新为 ${profile.nickname}"
        ProxyManager.log("昵称已更新为 ${profile.nickname}")
    }.onFailure {
        nickMsgError.value = true
        // Falls back to fixed text when the exception has no message.
        nickMsg.value = it.message ?: "昵称修改失败"
    }
}
