package com.raldatro.mrproxy

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxySnapshot
import com.raldatro.mrproxy.core.ProxyStatus
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.VersionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 拉公告。[markRead]=true 时把「已读游标」推到最新一条 id，并写入 [store]。
 */
private fun reloadNotices(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    store: AuthStore,
    notices: MutableState<List<AppNotice>>,
    readCursor: MutableState<Long>,
    markRead: Boolean,
) {
    // These are set before launch so the spinner shows and any old error is hidden right away.
    loading.value = true
    error.value = null
    scope.launch {
        runCatching { api.notices() }
            .onSuccess { resp ->
                notices.value = resp.notices
                if (markRead) {
                    // An empty list keeps the current cursor instead of moving it. For example,
                    // ids 3, 7 and 5 set the cursor to 7.
                    val maxId = resp.notices.maxOfOrNull { it.id } ?: readCursor.value
                    readCursor.value = maxId
                    // The in-memory cursor and the stored value are written together so they hold
                    // the same id.
                    store.setLastSeenNoticeId(maxId)
                }
            }
            .onFailure { error.value = it.message ?: "公告加载失败" }
        // runCatching captures the failure, so loading is cleared after either outcome.
        loading.value = false
    }
}

/**
 * 检查版本，结果写入 [info]，失败时写入 [error]。
 */
private fun checkVersion(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    info: MutableState<VersionInfo?>,
) {
    loading.value = true
    error.value = null
    scope.launch {
        runCatching { api.checkVersion() }
            .onSuccess { info.value = it }
            .onFailure { error.value = it.message ?: "检查更新失败" }
        loading.value = false
    }
}

/**
 * 用系统 ACTION_VIEW 打开 url 进行下载。
 * url 为空或无法打开时把提示写入 [error]。
 */
private fun launchDownload(
    error: MutableState<String?>,
    context: Context,
    url: String,
) {
    // A blank url stops here, so no empty Uri is parsed.
    if (url.isBlank()) {
        error.value = "该版本未配置下载地址，请联系管理员"
        return
    }
    // If no app can handle the link, startActivity throws. The hint then includes the url so the
    // user can copy it.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure {
        error.value = "无法打开下载链接，请复制到浏览器打开：$url"
    }
}

// 修改昵称：先清空两处提示，再异步提交。
private fun onNicknameSubmit(
    scope: CoroutineScope,
    msg: MutableState<String?>,
    nickMsg: MutableState<String?>,
    api: Api,
    profile: MutableState<ServerProfile?>,
    nickMsgError: MutableState<Boolean>,
    nick: String,
): Unit {
    // Both hints are cleared so a message from the other form does not stay next to the new
    // result.
    msg.value = null
    nickMsg.value = null
    scope.launch { updateNickname(api, nick, profile, nickMsgError, nickMsg) }
    return Unit
}

// 修改密码：先清空两处提示，再异步提交。
private fun onPasswordSubmit(
    scope: CoroutineScope,
    msg: MutableState<String?>,
    nickMsg: MutableState<String?>,
    api: Api,
    msgError: MutableState<Boolean>,
    old: String,
    new: String,
): Unit {
    msg.value = null
    nickMsg.value = null
    scope.launch { changePassword(api, old, new, msgError, msg) }
    return Unit
}

// 打开公告：重新拉取并标记为已读。
private fun onNoticesOpen(
    scope: CoroutineScope,
    noticeLoading: MutableState<Boolean>,
    noticeError: MutableState<String?>,
    api: Api,
    store: AuthStore,
    notices: MutableState<List<AppNotice>>,
    readCursor: MutableState<Long>,
): Unit {
    // true marks every fetched notice as read.
    reloadNotices(scope, noticeLoading, noticeError, api, store, notices, readCursor, true)
    return Unit
}

// 兑换码：进入加载态并清空提示后异步兑换。
private fun onRedeemSubmit(
    scope: CoroutineScope,
    redeemLoading: MutableState<Boolean>,
    redeemMsg: MutableState<String?>,
    api: Api,
    redeemErr: MutableState<Boolean>,
    profile: MutableState<ServerProfile?>,
    code: String,
): Unit {
    // The loading flag is set before launch and is not cleared here. redeemCode receives
    // redeemLoading.
    redeemLoading.value = true
    redeemMsg.value = null
    scope.launch { redeemCode(api, code, redeemErr, redeemMsg, profile, redeemLoading) }
    return Unit
}

// 连接开关：已连接或连接中则断开，断开中忽略，其余状态发起连接。
private fun onConnectToggle(
    snapshot: ProxySnapshot,
    scope: CoroutineScope,
    store: AuthStore,
    reportedBytes: MutableState<Long>,
    api: Api,
    profile: MutableState<ServerProfile?>,
    context: Context,
    vpnPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    serverChecking: MutableState<Boolean>,
    serverOnline: MutableState<Boolean?>,
    serverMessage: MutableState<String?>,
    stage: MutableState<ProxyStage>,
): Unit {
    // A CONNECTING state also disconnects, so a tap during a connect cancels it. A tap during
    // DISCONNECTING does nothing until that finishes.
    when (snapshot.status) {
        ProxyStatus.CONNECTED,
        ProxyStatus.CONNECTING,
        -> scope.launch { disconnectProxy(store, reportedBytes, api, profile, context) }
        ProxyStatus.DISCONNECTING,
        -> {}
        else -> scope.launch {
            connectProxy(
                context,
                vpnPermission,
                api,
                store,
                serverChecking,
                serverOnline,
                serverMessage,
                profile,
                stage,
            )
        }
    }
    return Unit
}

// 刷新服务器状态。
private fun onServerRefresh(
    scope: CoroutineScope,
    api: Api,
    serverOnline: MutableState<Boolean?>,
    serverMessage: MutableState<String?>,
    profile: MutableState<ServerProfile?>,
): Unit {
    scope.launch { refreshServerStatus(api, serverOnline, serverMessage, profile) }
    return Unit
}

// 创建 frp 房间：进入忙碌态并清空提示后异步创建。
private fun onFrpCreate(
    scope: CoroutineScope,
    frpBusy: MutableState<Boolean>,
    frpMsg: MutableState<String?>,
    api: Api,
    frpMsgError: MutableState<String?>,
    frpCreated: MutableState<Boolean>,
    frpLoading: MutableState<Boolean>,
    frpRooms: MutableState<Int?>,
    frpUsed: MutableState<Int?>,
    frpMax: MutableState<Int?>,
    frpError: MutableState<String?>,
    name: String,
    pass: String,
): Unit {
    // frpBusy is likewise not cleared here. It is passed to createFrpRoom.
    frpBusy.value = true
    frpMsg.value = null
    scope.launch { createFrpRoom(api,name,pass,frpMsgError,frpMsg,frpCreated,frpBusy,scope,frpLoading,frpRooms,frpUsed,frpMax,frpError) }
    return Unit
}
