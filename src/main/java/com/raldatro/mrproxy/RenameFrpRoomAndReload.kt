/*
 * Renames a room by its id and reports the result through shared state, then clears the busy flag
 * and reloads the list whether or not the rename succeeded.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.data.Api
import kotlinx.coroutines.CoroutineScope

/** 穿透面板改名：结束后刷新房间列表。 */
suspend fun renameFrpRoomAndReload(
    api: Api,
    room: com.raldatro.mrproxy.data.FrpRoom,
    newName: String,
    frpMsgError: MutableState<Boolean>,
    frpMsg: MutableState<String?>,
    frpBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    frpLoading: MutableState<Boolean>,
    frpRooms: MutableState<List<com.raldatro.mrproxy.data.FrpRoom>>,
    frpUsed: MutableState<Long>,
    frpMax: MutableState<Int>,
    frpError: MutableState<String?>,
) {
    runCatching { api.updateFrpRoom(room.id, newName) }
        .onSuccess {
            frpMsgError.value = false
            // The message shows the name the server returned, not newName, so any change the
            // server made to the name is what the user sees.
            frpMsg.value = "房间已改名为「${it.name}」"
        }
        .onFailure {
            frpMsgError.value = true
            frpMsg.value = it.message ?: "改名失败"
        }
    // Reset after either outcome, before the reload starts.
    frpBusy.value = false
    loadFrp(scope, frpLoading, api, frpRooms, frpUsed, frpMax, frpError, false)
}
