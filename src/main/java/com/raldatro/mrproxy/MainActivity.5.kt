package com.raldatro.mrproxy

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.FrpCreated
import com.raldatro.mrproxy.data.FrpRoom
import com.raldatro.mrproxy.data.VersionInfo
import com.raldatro.mrproxy.service.MrProxyVpnService
import kotlinx.coroutines.launch

// ── 启动 VpnService，把当前节点参数传给服务 ──────────
private fun startVpnService(context: Context, store: AuthStore) {
    // The action string and the four extra keys must match what MrProxyVpnService reads. Node
    // values are read from the store once, here, so later changes to the store do not reach a
    // running service.
    val intent = Intent(context, MrProxyVpnService::class.java).apply {
        action = "com.raldatro.mrproxy.START"
        putExtra("host", store.nodeHost)
        putExtra("port", store.nodePort)
        putExtra("path", store.nodePath)
        putExtra("uuid", store.nodeUuid)
    }
    // The started service must call startForeground within the system's time limit after this
    // call, or Android stops the service and reports an error.
    context.startForegroundService(intent)  // API 26+
}

// 登录/注册请求：成功后拉取资料与公告并进入下一阶段
private suspend fun authFlow(
    api: Api, username: String, password: String, inviteCode: String,
    isRegisterDelegate: MutableState<Boolean>, profileDelegate: MutableState<SubscribeInfo?>,
    noticesDelegate: MutableState<List<Notice>>, stageDelegate: MutableState<AppStage>,
    errorDelegate: MutableState<String?>, loadingDelegate: MutableState<Boolean>,
) {
    // runCatching also catches CancellationException, so a cancelled scope ends up in onFailure
    // and its message is shown as the error.
    val result = runCatching {
        if (isRegisterDelegate.value) api.register(username, password, inviteCode) else api.login(username, password)
    }
    // The value returned by login or register is unused; only success or failure matters. If
    // fetching notices fails, an empty list is used instead, so a notice error never blocks the
    // move to Onboarding.
    result.fold(
        onSuccess = {
            profileDelegate.value = api.fetchProfile()
            noticesDelegate.value = runCatching { api.fetchNotices() }.getOrElse { emptyList() }
            stageDelegate.value = AppStage.Onboarding   // 登录/注册成功 → 首启教程 → 主界面
            errorDelegate.value = null
        },
        onFailure = { errorDelegate.value = it.message ?: "请求失败" },
    )
    // This runs after either branch, so the form comes back on both success and failure.
    loadingDelegate.value = false
}

// 提交登录/注册表单
private fun onSubmit(
    scope: kotlinx.coroutines.CoroutineScope, loadingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>, api: Api, isRegister: MutableState<Boolean>,
    profileDelegate: MutableState<SubscribeInfo?>, noticesDelegate: MutableState<List<Notice>>,
    stageDelegate: MutableState<AppStage>, username: String, password: String, inviteCode: String,
) {
    // These are set before launching, so the UI shows loading and drops the previous error at
    // once, before any network call starts.
    loadingDelegate.value = true
    errorDelegate.value = null
    // The request belongs to scope, and cancelling scope abandons it partway through.
    scope.launch {
        authFlow(
            api, username, password, inviteCode, isRegister, profileDelegate,
            noticesDelegate, stageDelegate, errorDelegate, loadingDelegate
        )
    }
}

/**
 * These accessors only forward to MutableState.value. A read made during composition still
 * subscribes that composable to later writes.
 */
private fun getTab(tabDelegate: MutableState<Int>): Int {
    return tabDelegate.value
}

private fun setTab(tabDelegate: MutableState<Int>, value: Int) {
    tabDelegate.value = value
}

private fun getRefreshing(refreshingDelegate: MutableState<Boolean>): Boolean {
    return refreshingDelegate.value
}

private fun setRefreshing(refreshingDelegate: MutableState<Boolean>, value: Boolean) {
    refreshingDelegate.value = value
}

private fun getMsg(msgDelegate: MutableState<String>): String {
    return msgDelegate.value
}

private fun setMsg(msgDelegate: MutableState<String>, value: String) {
    msgDelegate.value = value
}

private fun getMsgError(msgErrorDelegate: MutableState<Boolean>): Boolean {
    return msgErrorDelegate.value
}

private fun setMsgError(msgErrorDelegate: MutableState<Boolean>, value: Boolean) {
    msgErrorDelegate.value = value
}

private fun getOverlay(overlayDelegate: MutableState<Overlay>): Overlay {
    return overlayDelegate.value
}

private fun setOverlay(overlayDelegate: MutableState<Overlay>, value: Overlay) {
    overlayDelegate.value = value
}

private fun getReadCursor(readCursorDelegate: MutableState<Long>): Long {
    return readCursorDelegate.value
}

private fun setReadCursor(readCursorDelegate: MutableState<Long>, value: Long) {
    readCursorDelegate.value = value
}

private fun getNoticeLoading(noticeLoadingDelegate: MutableState<Boolean>): Boolean {
    return noticeLoadingDelegate.value
}

private fun setNoticeLoading(noticeLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    noticeLoadingDelegate.value = value
}

private fun getNoticeError(noticeErrorDelegate: MutableState<String>): String {
    return noticeErrorDelegate.value
}

private fun setNoticeError(noticeErrorDelegate: MutableState<String>, value: String) {
    noticeErrorDelegate.value = value
}

private fun getRedeemLoading(redeemLoadingDelegate: MutableState<Boolean>): Boolean {
    return redeemLoadingDelegate.value
}

private fun setRedeemLoading(redeemLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    redeemLoadingDelegate.value = value
}

private fun getRedeemMsg(redeemMsgDelegate: MutableState<String>): String {
    return redeemMsgDelegate.value
}

private fun setRedeemMsg(redeemMsgDelegate: MutableState<String>, value: String) {
    redeemMsgDelegate.value = value
}

private fun getRedeemErr(redeemErrDelegate: MutableState<Boolean>): Boolean {
    return redeemErrDelegate.value
}

private fun setRedeemErr(redeemErrDelegate: MutableState<Boolean>, value: Boolean) {
    redeemErrDelegate.value = value
}

private fun getFrpRooms(frpRoomsDelegate: MutableState<List<FrpRoom>>): List<FrpRoom> {
    return frpRoomsDelegate.value
}

private fun setFrpRooms(frpRoomsDelegate: MutableState<List<FrpRoom>>, value: List<FrpRoom>) {
    frpRoomsDelegate.value = value
}

private fun getFrpUsed(frpUsedDelegate: MutableState<Long>): Long {
    return frpUsedDelegate.value
}

private fun setFrpUsed(frpUsedDelegate: MutableState<Long>, value: Long) {
    frpUsedDelegate.value = value
}

private fun getFrpMax(frpMaxDelegate: MutableState<Int>): Int {
    return frpMaxDelegate.value
}

private fun setFrpMax(frpMaxDelegate: MutableState<Int>, value: Int) {
    frpMaxDelegate.value = value
}

private fun getFrpLoading(frpLoadingDelegate: MutableState<Boolean>): Boolean {
    return frpLoadingDelegate.value
}

private fun setFrpLoading(frpLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    frpLoadingDelegate.value = value
}

private fun getFrpError(frpErrorDelegate: MutableState<String?>): String? {
    return frpErrorDelegate.value
}

private fun setFrpError(frpErrorDelegate: MutableState<String?>, value: String?) {
    frpErrorDelegate.value = value
}

private fun getFrpMsg(frpMsgDelegate: MutableState<String>): String {
    return frpMsgDelegate.value
}

private fun setFrpMsg(frpMsgDelegate: MutableState<String>, value: String) {
    frpMsgDelegate.value = value
}

private fun getFrpMsgError(frpMsgErrorDelegate: MutableState<Boolean>): Boolean {
    return frpMsgErrorDelegate.value
}

private fun setFrpMsgError(frpMsgErrorDelegate: MutableState<Boolean>, value: Boolean) {
    frpMsgErrorDelegate.value = value
}

private fun getFrpBusy(frpBusyDelegate: MutableState<Boolean>): Boolean {
    return frpBusyDelegate.value
}

private fun setFrpBusy(frpBusyDelegate: MutableState<Boolean>, value: Boolean) {
    frpBusyDelegate.value = value
}

private fun getFrpCreated(frpCreatedDelegate: MutableState<FrpCreated?>): FrpCreated? {
    return frpCreatedDelegate.value
}

private fun setFrpCreated(frpCreatedDelegate: MutableState<FrpCreated?>, value: FrpCreated?) {
    frpCreatedDelegate.value = value
}

// 加载 FRP 房间列表；showLoading=false 时静默刷新
private fun loadFrp(
    scope: kotlinx.coroutines.CoroutineScope, frpLoadingDelegate: MutableState<Boolean>, api: Api,
    frpRoomsDelegate: MutableState<List<FrpRoom>>, frpUsedDelegate: MutableState<Long>,
    frpMaxDelegate: MutableState<Int>, frpErrorDelegate: MutableState<String?>,
    showLoading: Boolean = true,
)
{
    // With showLoading false the flag is not raised, but it is still cleared at the end. A silent
    // refresh therefore also ends a spinner shown by another load.
    if (showLoading) setFrpLoading(frpLoadingDelegate, true)
    scope.launch {
        // On failure, the previous rooms, usage and room limit stay in place and only the error is
        // set. On success, the error is cleared.
        runCatching { api.frpRooms() }.fold(
            onSuccess = {
                setFrpRooms(frpRoomsDelegate, it.rooms)
                setFrpUsed(frpUsedDelegate, it.usedBytes)
                setFrpMax(frpMaxDelegate, it.maxRooms)
                setFrpError(frpErrorDelegate, null)
            },
            onFailure = { setFrpError(frpErrorDelegate, it.message ?: "房间列表加载失败") },
        )
        // This runs after both outcomes, so the loading flag never stays raised after a request
        // finishes.
        setFrpLoading(frpLoadingDelegate, false)
    }
}

private fun getVersionInfo(versionInfoDelegate: MutableState<VersionInfo?>): VersionInfo? {
    return versionInfoDelegate.value
}

private fun setVersionInfo(versionInfoDelegate: MutableState<VersionInfo?>, value: VersionInfo?) {
    versionInfoDelegate.value = value
}

private fun getVersionLoading(versionLoadingDelegate: MutableState<Boolean>): Boolean {
    return versionLoadingDelegate.value
}

private fun setVersionLoading(versionLoadingDelegate: MutableState<Boolean>, value: Boolean) {
    versionLoadingDelegate.value = value
}

private fun getVersionError(versionErrorDelegate: MutableState<String>): String {
    return versionErrorDelegate.value
}

private fun setVersionError(versionErrorDelegate: MutableState<String>, value: String) {
    versionErrorDelegate.value = value
}
