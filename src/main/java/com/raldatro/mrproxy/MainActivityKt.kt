/*
 * Connects the root screen's Compose state to Api calls. Each handler first sets its loading flag
 * or clears its messages at once, then launches a coroutine on the caller's scope that makes the
 * network call and writes the result back into the same MutableState objects. appRootPassGate
 * decides whether the app may be used: it probes the server, fetches the profile, mirrors the
 * profile into ProxyManager and checks expiry and quota. A 401 answer wipes the stored session and
 * returns stage to AUTH. The other handlers cover notices, version checks, downloads, profile
 * edits, redemption, VPN toggling and frp rooms, and they pass their flags on to helpers that
 * update them.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.ApiException
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.FrpCreated
import com.raldatro.mrproxy.data.FrpRoom
import com.raldatro.mrproxy.data.UserProfile
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.raldatro.mrproxy.core.ProxySnapshot
import com.raldatro.mrproxy.core.ProxyStatus
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.VersionInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Checks that the server is reachable and the account is usable.
// Returns a message explaining why the app cannot be used, or null when it can.
internal suspend fun appRootPassGate(
    api: Api,
    store: AuthStore,
    serverChecking: MutableState<Boolean>,
    serverOnline: MutableState<Boolean>,
    serverMessage: MutableState<String?>,
    profile: MutableState<UserProfile?>,
    stage: MutableState<Stage>,
): String? {
    // The finally block resets this flag on every exit from the try, including the early returns
    // and both catch branches.
    serverChecking.value = true
    return try {
        val online = api.probe()
        if (!online) {
            serverOnline.value = false
            serverMessage.value = "无法连接服务器，暂时无法使用，请检查网络后重试"
            // The message returned is the same one left in serverMessage for the UI.
            return serverMessage.value
        }
        val p = api.profile()
        profile.value = p
        // The profile is written both to the screen state and to ProxyManager, so both hold the
        // same object.
        ProxyManager.profile = p
        serverOnline.value = true
        serverMessage.value = null
        // expireAt is compared in epoch seconds, and a value of 0 or less means no expiry. For
        // example, expireAt 1000 with nowSec 1500 gives the expired message. serverOnline stays
        // true here because the server answered.
        val nowSec = System.currentTimeMillis() / 1000
        if (p.expireAt > 0 && p.expireAt <= nowSec) return "账号已到期，续费后才能使用"
        if (p.quotaExhausted) return "可用流量已用尽，兑换或购买流量后才能使用"
        null
    } catch (e: ApiException) {
        // Only 401 counts as a session failure. It clears the store, both profile copies and sends
        // stage to AUTH, but leaves serverOnline and serverMessage untouched.
        if (e.code == 401) {
            // Stored session was rejected; go back to sign-in
            store.clear()
            profile.value = null
            ProxyManager.profile = null
            stage.value = Stage.AUTH
            "登录状态已失效，请重新登录"
        } else {
            serverOnline.value = false
            // Network errors get the generic connectivity text. Other API errors show the server's
            // message, or a fallback when it is null.
            serverMessage.value = if (e.isNetworkError) {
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
        serverChecking.value = false
    }
}

/**
 * 拉公告。[markRead]=true 时把「已读游标」推到最新一条 id，并写入 [store]。
 */
internal fun reloadNotices(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    store: AuthStore,
    notices: MutableState<List<AppNotice>>,
    readCursor: MutableState<Long>,
    markRead: Boolean,
) {
    // These are set synchronously so the UI shows loading before the coroutine runs.
    loading.value = true
    error.value = null
    scope.launch {
        runCatching { api.notices() }
            .onSuccess { resp ->
                notices.value = resp.notices
                if (markRead) {
                    // This takes the highest id, not the last one: ids 3, 7, 5 give 7. An empty
                    // list leaves the cursor unchanged.
                    val maxId = resp.notices.maxOfOrNull { it.id } ?: readCursor.value
                    readCursor.value = maxId
                    // The cursor is written to the store as well as the in-memory state.
                    store.lastSeenNoticeId = maxId
                }
            }
            .onFailure { error.value = it.message ?: "公告加载失败" }
        // runCatching keeps exceptions from escaping, so this line runs after success and after
        // failure.
        loading.value = false
    }
}

/**
 * 检查版本，结果写入 [info]，失败时写入 [error]。
 */
internal fun checkVersion(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    api: Api,
    info: MutableState<VersionInfo?>,
) {
    loading.value = true
    error.value = null
    scope.launch {
        // A failure leaves info at its previous value and only sets error.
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
internal fun launchDownload(
    error: MutableState<String?>,
    context: Context,
    url: String,
) {
    // Whitespace-only URLs also count as missing.
    if (url.isBlank()) {
        error.value = "该版本未配置下载地址，请联系管理员"
        return
    }
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. runCatching turns a
        // failed launch, such as no app handling the URL, into the error text.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure {
        error.value = "无法打开下载链接，请复制到浏览器打开：$url"
    }
}

// 修改昵称：先清空两处提示，再异步提交。
internal fun onNicknameSubmit(
    scope: CoroutineScope,
    msg: MutableState<String?>,
    nickMsg: MutableState<String?>,
    api: Api,
    profile: MutableState<UserProfile?>,
    nickMsgError: MutableState<Boolean>,
    nick: String,
) {
    msg.value = null
    nickMsg.value = null
    // Only the launch happens here; the helper sets the result message and error flag.
    scope.launch { nicknameChange(api, nick, profile, nickMsgError, nickMsg) }
}

// 修改密码：先清空两处提示，再异步提交。
internal fun onPasswordSubmit(
    scope: CoroutineScope,
    msg: MutableState<String?>,
    nickMsg: MutableState<String?>,
    api: Api,
    msgError: MutableState<Boolean>,
    old: String,
    new: String,
) {
    // The nickname message is cleared as well, so only feedback for this submission is shown.
    msg.value = null
    nickMsg.value = null
    scope.launch { appRootChangePassword(api, old, new, msgError, msg) }
}

// 打开公告：重新拉取并标记为已读。
internal fun onNoticesOpen(
    scope: CoroutineScope,
    noticeLoading: MutableState<Boolean>,
    noticeError: MutableState<String?>,
    api: Api,
    store: AuthStore,
    notices: MutableState<List<AppNotice>>,
    readCursor: MutableState<Long>,
) {
    // markRead is true, so opening the notices moves the read cursor to the newest fetched id.
    reloadNotices(scope, noticeLoading, noticeError, api, store, notices, readCursor, true)
}

// 兑换码：进入加载态并清空提示后异步兑换。
internal fun onRedeemSubmit(
    scope: CoroutineScope,
    redeemLoading: MutableState<Boolean>,
    redeemMsg: MutableState<String?>,
    api: Api,
    redeemErr: MutableState<Boolean>,
    profile: MutableState<UserProfile?>,
    code: String,
) {
    // The loading flag is set before launch and is not cleared here. appRootRedeem receives
    // redeemLoading.
    redeemLoading.value = true
    // The call returns as soon as the coroutine is launched.
    redeemMsg.value = null
    scope.launch { appRootRedeem(api, code, redeemErr, redeemMsg, profile, redeemLoading) }
}

// 连接开关：已连接或连接中则断开，断开中忽略，其余状态发起连接。
internal fun onConnectToggle(
    snapshot: ProxySnapshot,
    scope: CoroutineScope,
    store: AuthStore,
    reportedBytes: MutableState<Long>,
    api: Api,
    profile: MutableState<UserProfile?>,
    context: Context,
    vpnPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    serverChecking: MutableState<Boolean>,
    serverOnline: MutableState<Boolean>,
    serverMessage: MutableState<String?>,
    stage: MutableState<Stage>,
) {
    // CONNECTING is handled like CONNECTED, so a tap during an attempt stops it. DISCONNECTING
    // does nothing, so a second tap while stopping starts no new action.
    when (snapshot.status) {
        ProxyStatus.CONNECTED,
        ProxyStatus.CONNECTING,
        -> scope.launch { AppRootFlushUsageAndStop(store, reportedBytes, api, profile, context)() }
        ProxyStatus.DISCONNECTING,
        -> {}
        else -> scope.launch {
            // The same server-state and stage objects that appRootPassGate updates are passed in
            // here.
            AppRootStartVpn(
                context,
                vpnPermission,
                api,
                store,
                serverChecking,
                serverOnline,
                serverMessage,
                profile,
                stage,
            )()
        }
    }
}

// 刷新服务器状态。
internal fun onServerRefresh(
    scope: CoroutineScope,
    api: Api,
    serverOnline: MutableState<Boolean>,
    serverMessage: MutableState<String?>,
    profile: MutableState<UserProfile?>,
) {
    // There is no loading flag here; serverOnline and serverMessage carry the result.
    scope.launch { probeServerAndRefreshProfile(api, serverOnline, serverMessage, profile) }
}

// 创建 frp 房间：进入忙碌态并清空提示后异步创建。
internal fun onFrpCreate(
    scope: CoroutineScope,
    frpBusy: MutableState<Boolean>,
    frpMsg: MutableState<String?>,
    api: Api,
    frpMsgError: MutableState<Boolean>,
    frpCreated: MutableState<FrpCreated?>,
    frpLoading: MutableState<Boolean>,
    frpRooms: MutableState<List<FrpRoom>>,
    frpUsed: MutableState<Long>,
    frpMax: MutableState<Int>,
    frpError: MutableState<String?>,
    name: String,
    pass: String,
) {
    // frpBusy is likewise not cleared here. It is passed to createFrpRoomAndReload.
    frpBusy.value = true
    frpMsg.value = null
    // The same scope is also passed to the helper, together with the list, count and limit state
    // it reloads.
    scope.launch { createFrpRoomAndReload(api,name,pass,frpMsgError,frpMsg,frpCreated,frpBusy,scope,frpLoading,frpRooms,frpUsed,frpMax,frpError) }
}
