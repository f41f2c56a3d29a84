package com.raldatro.mrproxy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.AppSettings
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.FrpCreated
import com.raldatro.mrproxy.data.FrpRoom
import com.raldatro.mrproxy.data.VersionInfo
import com.raldatro.mrproxy.ui.AccountScreen
import com.raldatro.mrproxy.ui.AuthScreen
import com.raldatro.mrproxy.ui.BrandBlue
import com.raldatro.mrproxy.ui.BrandPurple
import com.raldatro.mrproxy.ui.MrBottomBar
import com.raldatro.mrproxy.ui.NoticeDialog
import com.raldatro.mrproxy.ui.NoticesScreen
import com.raldatro.mrproxy.ui.RedeemScreen
import com.raldatro.mrproxy.ui.UpdateScreen
import com.raldatro.mrproxy.ui.FrpScreen
import com.raldatro.mrproxy.ui.HomeScreen
import com.raldatro.mrproxy.ui.ProfileScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Created once per composition, so every callback below shares the same store and the same
    // client.
    val store = remember { AuthStore(context) }
    val api = remember { Api(store) }
    val scope = rememberCoroutineScope()
    var stage by remember { mutableStateOf(Stage.SPLASH) }
    var isRegister by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var loginError by remember { mutableStateOf<String?>(null) }
    // Starts from the profile ProxyManager already holds, so the home screen has data before the
    // first server check returns.
    var profile by remember { mutableStateOf(ProxyManager.profile) }
    var reportedBytes by remember { mutableStateOf(0L) }
    var serverOnline by remember { mutableStateOf(true) }
    var serverChecking by remember { mutableStateOf(false) }
    var serverMessage by remember { mutableStateOf<String?>(null) }
    var usageFailStreak by remember { mutableStateOf(0) }
    // 昵称行内反馈（独立于 msg）
    var nickMsg by remember { mutableStateOf<String?>(null) }
    var nickMsgError by remember { mutableStateOf(false) }
    // 应用设置（登录页与「我的」共用，含兑换开关）
    var appSettings by remember { mutableStateOf<AppSettings?>(null) }
    var notices by remember { mutableStateOf<List<AppNotice>>(emptyList()) }
    // 需要以弹窗形式展示的公告
    var popupNotice by remember { mutableStateOf<AppNotice?>(null) }

    val snapshot = ProxyManager.snapshot
    val logs = ProxyManager.logs

    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startVpnService()
        } else {
            // The error is recorded before marking idle, so the refusal remains in the log after
            // the state resets.
            ProxyManager.markError("未授予 VPN 权限，无法接管流量")
            ProxyManager.markIdle()
        }
    }

    // 启动：后台拉取应用设置与公告，开屏停留片刻后按登录状态跳转，并校验登录态
    LaunchedEffect(Unit) {
        // Runs in its own coroutine so that fetching settings and notices never holds up the 900
        // ms splash or the login check below.
        scope.launch { refreshSettings(api, store, { appSettings = it }, { notices = it }) { popupNotice = it } }
        delay(900)
        // The stage is switched before the session is checked, so a signed-in user sees HOME at
        // once and is sent back only if the check below rejects the session.
        stage = if (store.isLoggedIn) Stage.HOME else Stage.AUTH
        if (!store.isLoggedIn) return@LaunchedEffect
        runCatching { api.profile() }
            .onSuccess {
                profile = it
                ProxyManager.profile = it
            }
            .onFailure { e ->
                if (e.message?.contains("401") == true || e.message?.contains("登录") == true) {
                    store.clear()
                    stage = Stage.AUTH
                }
            }
    }

    // 登录后：每 15 秒提交一次流量用量，每隔一次（30 秒）探测服务器是否在线。
    LaunchedEffect(stage) {
        // Keyed on stage, so leaving HOME cancels this loop, and coming back restarts it with tick
        // at 0.
        if (stage != Stage.HOME) return@LaunchedEffect
        var tick = 0
        while (true) {
            delay(15_000)
            tick++
            flushUsage(true)
            // Probes run on even ticks only: with 15 s ticks, the first probe comes 30 s after
            // entering HOME, then every 30 s.
            if (tick % 2 == 0) {
                val ok = api.probe()
                serverOnline = ok
                serverMessage = if (ok) null else "无法连接服务器，暂时无法使用，请检查网络后重试"
            }
        }
    }

    when (stage) {
        Stage.SPLASH -> SplashScreen()
        Stage.AUTH -> {
            AuthScreen(
                isRegister = isRegister,
                loading = loading,
                error = loginError,
                apiBase = store.apiBase,
                appSettings = appSettings,
                onToggleMode = {
                    isRegister = !isRegister
                    loginError = null
                },
                onForgot = { },
                onApiBaseChange = {
                    store.apiBase = it
                    loginError = null
                },
                onSubmit = { username, password, nickname ->
                    scope.launch {
                        loading = true
                        loginError = null
                        try {
                            // If login succeeds but the profile call throws, the stage stays AUTH
                            // and the profile error is shown as the login error.
                            if (isRegister) api.register(username, password, nickname) else api.login(username, password)
                            profile = api.profile()
                            ProxyManager.profile = profile
                            stage = Stage.HOME
                        } catch (e: Throwable) {
                            loginError = e.message ?: "登录/注册失败"
                        } finally {
                            loading = false
                        }
                    }
                }
            )
        }
        Stage.HOME -> {
            // State remembered inside the HOME branch is dropped when the stage leaves HOME, so
            // logging in again starts on tab 0 with no overlay.
            var tab by remember { mutableStateOf(0) } // 0 首页,1 联机房,其余 我的
            var refreshing by remember { mutableStateOf(false) }
            var msg by remember { mutableStateOf<String?>(null) }
            var msgError by remember { mutableStateOf(false) }
            // 顶级覆盖面：子屏独立覆盖首页/底栏（账户/版本更新/兑换码/公告）
            var overlay by remember { mutableStateOf(Overlay.NONE) }
            // Read from the store once per HOME entry; dismissing a popup notice updates the
            // store, not this value.
            var readCursor by remember { mutableStateOf(store.lastSeenNoticeId) }
            var noticeLoading by remember { mutableStateOf(false) }
            var noticeError by remember { mutableStateOf<String?>(null) }
            var redeemLoading by remember { mutableStateOf(false) }
            var redeemMsg by remember { mutableStateOf<String?>(null) }
            var redeemErr by remember { mutableStateOf(false) }
            var versionInfo by remember { mutableStateOf<VersionInfo?>(null) }
            var versionLoading by remember { mutableStateOf(false) }
            var versionError by remember { mutableStateOf<String?>(null) }
            // frp 内网穿透房间
            var frpRooms by remember { mutableStateOf<List<FrpRoom>>(emptyList()) }
            var frpUsed by remember { mutableStateOf(0L) }
            var frpMax by remember { mutableStateOf(0) }
            var frpLoading by remember { mutableStateOf(false) }
            var frpError by remember { mutableStateOf<String?>(null) }
            var fMsg by remember { mutableStateOf<String?>(null) }
            var fMsgError by remember { mutableStateOf(false) }
            var fBusy by remember { mutableStateOf(false) }
            var fCreated by remember { mutableStateOf<FrpCreated?>(null) }
            // 进入联机房即加载；停留期间每 10 秒静默刷新，切走 tab 则停止。
            LaunchedEffect(tab) {
                if (tab != 1) return@LaunchedEffect
                loadFrp()
                while (true) {
                    delay(10_000)
                    loadFrp(false)
                }
            }

            // Assumes notice ids grow over time: with a cursor of 5 and ids 4, 6 and 7, the count
            // is 2.
            val unread = notices.count { it.id > readCursor }

            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // An overlay replaces both the tab content and the bottom bar, which is drawn only
                // in the else branch.
                if (overlay != Overlay.NONE) {
                    when (overlay) {
                        Overlay.ACCOUNT -> AccountScreen(
                            profile = profile, nickMsg = nickMsg, nickMsgError = nickMsgError, msg = msg, msgError = msgError,
                            onBack = { overlay = Overlay.NONE; msg = null; nickMsg = null },
                            onNicknameChange = { v -> scope.launch { nickMsg = null; nickMsgError = false
                                try { profile = api.updateNickname(v); nickMsg = "昵称已保存" } catch (e: Throwable) { nickMsgError = true; nickMsg = e.message ?: "保存失败" } } },
                            onChangePassword = { op, np -> scope.launch { msg = null; nickMsg = null; msgError = false
                                try { api.changePassword(op, np); msg = "密码已修改" } catch (e: Throwable) { msgError = true; msg = e.message ?: "修改失败" } } }
                        )
                        Overlay.UPDATE -> UpdateScreen(
                            version = BuildConfig.VERSION_NAME, info = versionInfo, loading = versionLoading, error = versionError,
                            onBack = { overlay = Overlay.NONE },
                            onCheck = { checkVersion() },
                            onOpenUrl = { url -> launchDownload(url) }
                        )
                        Overlay.REDEEM -> RedeemScreen(
                            enabled = appSettings?.redeemEnabled ?: true, loading = redeemLoading, msg = redeemMsg, err = redeemErr,
                            onBack = { overlay = Overlay.NONE; redeemMsg = null },
                            onRedeem = { code -> scope.launch { redeemLoading = true; redeemMsg = null; redeemErr = false
                                // The inner try keeps a failed profile refresh from turning a
                                // successful redeem into an error message.
                                try { api.redeem(code); try { profile = api.profile() } catch (_: Throwable) {}; redeemMsg = "兑换成功，积分已到账" } catch (e: Throwable) { redeemErr = true; redeemMsg = e.message ?: "兑换失败" } finally { redeemLoading = false } } }
                        )
                        Overlay.NOTICES -> NoticesScreen(
                            notices = notices, loading = noticeLoading, error = noticeError,
                            onBack = { overlay = Overlay.NONE },
                            onRefresh = { reloadNotices(true) }
                        )
                        Overlay.NONE -> {}
                    }
                } else {
                    if (tab == 0) {
                        HomeScreen(
                            snapshot = snapshot, nodeName = store.nodeName, nodeHost = store.nodeHost, nodePort = store.nodePort,
                            logs = logs, serverOnline = serverOnline, checking = serverChecking, message = serverMessage,
                            onConnect = {
                                if (snapshot.connected) {
                                    ProxyManager.appendLog("用户断开代理请求")
                                    // The local VPN is stopped and the UI is marked idle without
                                    // waiting for the server; a failed vpnOff call is ignored.
                                    context.startService(Intent(context, VpnForegroundService::class.java).setAction(VpnForegroundService.ACTION_STOP))
                                    scope.launch { try { profile = api.vpnOff() } catch (_: Throwable) {} }
                                    ProxyManager.markIdle()
                                } else {
                                    ProxyManager.appendLog("用户请求连接代理")
                                    // VpnService.prepare returns null once the user has already
                                    // granted VPN consent; otherwise the system consent screen is
                                    // launched, and its result is handled by vpnPermission.
                                    val permIntent = VpnService.prepare(context)
                                    if (permIntent != null) {
                                        vpnPermission.launch(permIntent)
                                    } else {
                                        startVpnService()
                                    }
                                }
                            },
                            onRetry = {
                                scope.launch {
                                    val ok = api.probe()
                                    serverOnline = ok
                                    serverMessage = if (ok) null else "无法连接服务器，暂时无法使用，请检查网络后重试"
                                    // The profile is refetched only when the server answers, and a
                                    // failed refetch leaves the old profile in place.
                                    if (ok) try { profile = api.profile() } catch (_: Throwable) {}
                                }
                            }
                        )
                    } else if (tab == 1) {
                        FrpScreen(
                            rooms = frpRooms, used = frpUsed, maxPerHost = frpMax,
                            loading = frpLoading, error = frpError, msg = fMsg, msgError = fMsgError, busy = fBusy, created = fCreated,
                            onRefresh = { fMsg = null; loadFrp() },
                            onCreate = { name, speedMbps -> scope.launch {
                                // The previous creation result is cleared first, so it is not
                                // shown while a new room is being created.
                                fBusy = true; fMsg = null; fMsgError = false; fCreated = null
                                try { val r = api.frpCreate(name, speedMbps); fCreated = r; fMsg = "房间已创建"; loadFrp() }
                                catch (e: Throwable) { fMsgError = true; fMsg = e.message ?: "创建失败" } finally { fBusy = false } } },
                            onJoin = { room, code -> scope.launch {
                                fBusy = true; fMsg = null; fMsgError = false
                                // After joining, the list refresh passes false, unlike create,
                                // renew and delete.
                                try { api.frpJoin(room, code); fMsgError = false; fMsg = "已加入房间"; loadFrp(false) }
                                catch (e: Throwable) { fMsgError = true; fMsg = e.message ?: "加入失败" } finally { fBusy = false } } },
                            onRenew = { room, days -> scope.launch {
                                fBusy = true; fMsg = null; fMsgError = false
                                try { api.frpRenew(room, days); fMsg = "续费成功"; loadFrp() }
                                catch (e: Throwable) { fMsgError = true; fMsg = e.message ?: "续费失败" } finally { fBusy = false } } },
                            onDelete = { room -> scope.launch {
                                fBusy = true; fMsg = null; fMsgError = false
                                try { api.frpDelete(room); fMsg = "房间已删除"; loadFrp() }
                                catch (e: Throwable) { fMsgError = true; fMsg = e.message ?: "删除失败" } finally { fBusy = false } } },
                            onCreatedDismiss = { fCreated = null }
                        )
                    } else {
                        ProfileScreen(
                            profile = profile, refreshing = refreshing, msg = msg, msgError = msgError,
                            nickMsg = nickMsg, nickMsgError = nickMsgError, unread = unread,
                            redeemEnabled = appSettings?.redeemEnabled ?: true,
                            version = BuildConfig.VERSION_NAME,
                            onRefresh = {
                                scope.launch {
                                    refreshing = true; msg = null
                                    // On success the profile is also pushed to ProxyManager,
                                    // keeping both copies the same.
                                    try { profile = api.profile(); ProxyManager.profile = profile } catch (e: Throwable) { msgError = true; msg = e.message ?: "刷新失败" }
                                    finally { refreshing = false }
                                }
                            },
                            onOpenAccount = { msg = null; nickMsg = null; overlay = Overlay.ACCOUNT },
                            onOpenNotices = { overlay = Overlay.NOTICES; reloadNotices(true) },
                            onOpenRedeem = { overlay = Overlay.REDEEM; redeemMsg = null; redeemErr = false },
                            onOpenUpdate = {
                                overlay = Overlay.UPDATE; versionInfo = null
                                checkVersion()
                            },
                            onLogout = {
                                scope.launch {
                                    // Logout order: stop the VPN, then tell the server, ignoring
                                    // failure, then clear local state. Switching the stage to AUTH
                                    // comes last, which also drops all HOME-branch state.
                                    if (snapshot.connected) {
                                        context.startService(Intent(context, VpnForegroundService::class.java).setAction(VpnForegroundService.ACTION_STOP))
                                    }
                                    try { api.logout() } catch (_: Throwable) {}
                                    ProxyManager.profile = null
                                    store.clear()
                                    // Reset so the next account starts counting reported usage
                                    // from zero.
                                    reportedBytes = 0L
                                    profile = null; isRegister = false; msg = null; nickMsg = null
                                    tab = 0; overlay = Overlay.NONE
                                    ProxyManager.markIdle()
                                    stage = Stage.AUTH
                                }
                            }
                        )
                    }
                    MrBottomBar(
                        tab = tab,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp),
                        onTabChange = { tab = it; msg = null }
                    )
                }
            }
        }
    }
    // 公告弹窗
    val noticePopup = popupNotice
    // Drawn outside the stage switch, so a popup can appear over the splash, login or home screen
    // alike. Dismissing it records the notice id as the last seen one.
    if (noticePopup != null) {
        NoticeDialog(notice = noticePopup, onDismiss = {
            store.lastSeenNoticeId = noticePopup.id
            popupNotice = null
        })
    }
}

@Composable
private fun MrLogo() {
    // The box and the ring are both 72 units, so the shadow's circle matches the ring.
    Box(
        modifier = Modifier.size(72.dp).shadow(14.dp, CircleShape, ambientColor = BrandPurple, spotColor = BrandBlue),
        contentAlignment = Alignment.Center
    ) { LogoRing(size = 72f) }
}

// 渐变圆环 logo
@Composable
private fun LogoRing(size: Float = 88f) {
    // The first colour is repeated at the end, so the sweep has no seam where 360° meets 0°.
    val sweep = Brush.sweepGradient(listOf(Color(0xFF7AD0FF), Color(0xFF6F8EFF), Color(0xFFC26BFF), Color(0xFFFF7A85), Color(0xFF7AD0FF)))
    Canvas(Modifier.size(size.dp)) {
        // The radius is inset from the half-size; for a 100 px canvas, r = 47 px.
        val r = this.size.minDimension / 2f - 3f
        val stroke = 9f
        val topLeft = Offset((this.size.width - 2 * r) / 2f, (this.size.height - 2 * r) / 2f)
        drawArc(sweep, 0f, 360f, useCenter = false, topLeft = topLeft, size = androidx.compose.ui.geometry.Size(2 * r, 2 * r), style = Stroke(width = stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round))
        // A 230° arc starting at -70° is drawn over the full ring, adding a second gradient to
        // part of it.
        drawArc(
            Brush.linearGradient(listOf(Color(0xFF7AD0FF), Color(0xFF6F8EFF), Color(0xFFC26BFF), Color(0xFFFF7A85))),
            -70f, 230f, useCenter = false, topLeft = topLeft, size = androidx.compose.ui.geometry.Size(2 * r, 2 * r),
            style = Stroke(width = stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        )
        val cyan = Color(0xFF7AD0FF); val pink = Color(0xFFFF8FB4)
        // The glyph uses fixed pixel coordinates, which do not scale with the size parameter or
        // with screen density.
        drawLine(cyan, Offset(40f, 18f), Offset(40f, 62f), 7f, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(cyan, Offset(40f, 20f), Offset(18f, 12f), 5f, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(cyan, Offset(40f, 20f), Offset(60f, 12f), 5f, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(pink, Offset(40f, 55f), Offset(22f, 60f), 5f, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(pink, Offset(40f, 55f), Offset(58f, 62f), 5f, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawCircle(pink, 8f, Offset(58f, 61f))
    }
}

// 紧凑 banner：标题 + 副标
@Composable
private fun TopBanner(subtitle: String) {
    Column(Modifier.padding(top = 8.dp, bottom = 2.dp)) {
        Text("风韵冥", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Spacer(Modifier.height(2.dp))
        Text(subtitle, color = Color.White.copy(alpha = .58f), fontSize = 12.sp)
    }
}

/**
 * SPLASH is shown only until the start-up effect picks AUTH or HOME.
 */
private enum class Stage { SPLASH, AUTH, HOME }
private enum class Overlay { NONE, ACCOUNT, NOTICES, REDEEM, UPDATE }
