/*
 * Creates a tunnel room through the API, reports the outcome in shared Compose state, then reloads
 * the room list. Success and failure both end by clearing the busy flag and calling loadFrp, so
 * the list refreshes either way.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.FrpCreated
import kotlinx.coroutines.CoroutineScope

/** 穿透面板创建房间：结束后刷新房间列表。 */
suspend fun createFrpRoomAndReload(
    api: Api,
    name: String,
    pass: String,
    frpMsgError: MutableState<Boolean>,
    frpMsg: MutableState<String?>,
    frpCreated: MutableState<FrpCreated?>,
    frpBusy: MutableState<Boolean>,
    scope: CoroutineScope,
    frpLoading: MutableState<Boolean>,
    frpRooms: MutableState<List<com.raldatro.mrproxy.data.FrpRoom>>,
    frpUsed: MutableState<Long>,
    frpMax: MutableState<Int>,
    frpError: MutableState<String?>,
) {
    runCatching { api.createFrpRoom(name, pass) }
        .onSuccess {
            frpMsgError.value = false
            frpMsg.value = "房间「${it.room.name}」已创建：${it.room.endpoint}"
            // Keeps the whole create response, unlike frpMsg which holds only text; a failed
            // create leaves any earlier value unchanged.
            frpCreated.value = it
            ProxyManager.log("穿透房间已创建：${it.room.name} ${it.room.endpoint}")
        }
        .onFailure {
            frpMsgError.value = true
            frpMsg.value = it.message ?: "创建失败"
        }
    // Cleared only after the request settles, on both paths, so a failure never leaves the panel
    // stuck busy.
    frpBusy.value = false
    loadFrp(scope, frpLoading, api, frpRooms, frpUsed, frpMax, frpError, false)
}
