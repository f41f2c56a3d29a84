/*
 * Sends a new password for one room to the server, naming only the password argument, and reports
 * the outcome through the caller's states.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.FrpRoom

// loadFrp reloads the room list after the change, whatever the outcome.
suspend fun roomPasswordUpdate(
    api: Api,
    room: FrpRoom,
    newPass: String,
    frpMsgError: MutableState<Boolean>,
    frpMsg: MutableState<String?>,
    frpBusy: MutableState<Boolean>,
    loadFrp: (Boolean) -> Unit
) {
    runCatching {
        api.updateFrpRoom(room.id, password = newPass)
    }.onSuccess {
        frpMsgError.value = false
        frpMsg.value = "「${room.name}」的房间密码已更新"
    }.onFailure {
        frpMsgError.value = true
        frpMsg.value = it.message ?: "改密失败"
    }
    // As with deletion, the busy flag resets on success and failure alike before the list reload
    // is requested.
    frpBusy.value = false
    loadFrp(false)
}
