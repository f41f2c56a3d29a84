/*
 * Deletes one room on the server by its id, reports the result through the passed states, then
 * clears the busy flag and reloads.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.FrpRoom

// loadFrp reloads the room list after the deletion, whatever the outcome.
suspend fun roomDelete(
    api: Api,
    room: FrpRoom,
    frpMsgError: MutableState<Boolean>,
    frpMsg: MutableState<String?>,
    frpBusy: MutableState<Boolean>,
    loadFrp: (Boolean) -> Unit
) {
    runCatching {
        api.deleteFrpRoom(room.id)
    }.onSuccess {
        frpMsgError.value = false
        frpMsg.value = "房间「${room.name}」已删除"
        ProxyManager.log("穿透房间已删除：${room.name}")
    }.onFailure {
        frpMsgError.value = true
        frpMsg.value = it.message ?: "删除失败"
    }
    // Reached on both outcomes since runCatching holds any exception; the flag is cleared before
    // the reload is started.
    frpBusy.value = false
    loadFrp(false)
}
