/*
 * Hosts the app's single Compose tree and runs it as a stage machine: a short splash, then the
 * login/register screen or the signed-in home, where a bottom bar picks a tab and full-screen
 * overlays can cover the tabs. Every piece of UI state is a remembered MutableState holder created
 * in AppRoot. The top-level helpers below take those holders as parameters and write them from
 * coroutines launched on the root scope, which recomposes the screens when results arrive. Traffic
 * and status come from ProxyManager. The usage reporter turns growth of its byte counters into
 * deltas sent through Api, and stops the VPN service after repeated heartbeat failures. Starting
 * and stopping the VPN are done with intents to MrProxyVpnService.
 */
package com.raldatro.mrproxy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.raldatro.mrproxy.ui.theme.MRProxyTheme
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
import com.raldatro.mrproxy.data.AppBuild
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
import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.data.NoticeBundle
import com.raldatro.mrproxy.data.UserProfile
import com.raldatro.mrproxy.core.ProxyStatus
import com.raldatro.mrproxy.service.MrProxyVpnService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import com.raldatro.mrproxy.core.ProxySnapshot
import com.raldatro.mrproxy.ui.BrandMark
import com.raldatro.mrproxy.ui.theme.Accent
import com.raldatro.mrproxy.ui.theme.BgDeep
import com.raldatro.mrproxy.ui.theme.TextMain
import com.raldatro.mrproxy.ui.theme.TextSub
import kotlinx.coroutines.CoroutineScope

/**
 * Its only job is to set AppRoot as the content inside the app theme. Movement between splash,
 * login and home happens inside the composition, not by starting other activities.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MRProxyTheme {
                AppRoot()
            }
        }
    }
}

/**
 * Root composable. It owns the state shared across stages, runs the startup and heartbeat effects,
 * and picks the screen from the current stage. Each value is held as a MutableState plus a
 * delegated var. The var keeps reads here short, and the holder can be passed by reference to
 * helpers that write it later from coroutines.
 */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Remembered so the store and the Api built on it are created once for this composition, not
    // on every recomposition. Api receives the same store instance.
    val store = remember { AuthStore(context) }
    val api = remember { Api(store) }
    // Jobs launched on this scope are cancelled when AppRoot leaves the composition, so pending
    // requests cannot write state after the activity's content is gone.
    val scope = rememberCoroutineScope()
    // Starts at SPLASH. The startup effect below moves it to HOME or AUTH after the splash delay.
    val stageState = remember { mutableStateOf(Stage.SPLASH) }; var stage by stageState
    val isRegisterState = remember { mutableStateOf(false) }; var isRegister by isRegisterState
    // Set to true when the auth form is submitted. The auth flow sets it back to false once the
    // request is done.
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState
    val loginErrorState = remember { mutableStateOf<String?>(null) }; var loginError by loginErrorState
    // Seeded from ProxyManager.profile, so a profile cached there is shown before the first
    // network fetch finishes.
    val profileState = remember { mutableStateOf(ProxyManager.profile) }; var profile by profileState
    // Rx+tx byte total already reported to the server. Each report sends only the growth past this
    // value. It starts at 0 whenever AppRoot is composed, so the first report after launch covers
    // everything the counters hold.
    val reportedBytesState = remember { mutableStateOf(0L) }; var reportedBytes by reportedBytesState
    // Starts as true, so no offline message appears before the first probe or failed heartbeat
    // says otherwise.
    val serverOnlineState = remember { mutableStateOf(true) }; var serverOnline by serverOnlineState
    // Passed to HomeScreen and to the connect handler, which can show a check in progress while
    // the server is tested.
    val serverCheckingState = remember { mutableStateOf(false) }; var serverChecking by serverCheckingState
    val serverMessageState = remember { mutableStateOf<String?>(null) }; var serverMessage by serverMessageState
    // Counts usage reports that failed one after another. The heartbeat increments it on each
    // failure and resets it to 0 after any successful report.
    val usageFailStreakState = remember { mutableStateOf(0) }; var usageFailStreak by usageFailStreakState
    // 昵称行内反馈（独立于 msg）
    val nickMsgState = remember { mutableStateOf<String?>(null) }; var nickMsg by nickMsgState
    // Whether nickMsg is an error. It is kept apart from msg so nickname feedback and general
    // feedback can be shown and cleared separately.
    val nickMsgErrorState = remember { mutableStateOf(false) }; var nickMsgError by nickMsgErrorState
    // 应用设置（登录页与「我的」共用，含兑换开关）
    val appSettingsState = remember { mutableStateOf<AppSettings?>(null) }; var appSettings by appSettingsState
    // Notice list shared by the startup loader, the auth flow and the notices overlay. The unread
    // count is computed from it.
    val noticesState = remember { mutableStateOf<List<AppNotice>>(emptyList()) }; var notices by noticesState
    // 需要以弹窗形式展示的公告
    val popupNoticeState = remember { mutableStateOf<AppNotice?>(null) }; var popupNotice by popupNoticeState

    // Read from ProxyManager on each recomposition and handed to HomeScreen and the toggle
    // handler. The toggle therefore acts on the status seen at the last recomposition.
    val snapshot = ProxyManager.snapshot
    val logs = ProxyManager.logs

    // Receives the result of the system VPN consent screen. RESULT_OK starts the service with the
    // stored node. Any other result first records the error text and then puts the proxy back to
    // idle.
    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startVpnService(context, store)
        } else {
            ProxyManager.markError("未授予 VPN 权限，无法接管流量")
            ProxyManager.markIdle()
        }
    }

    // 启动：后台拉取应用设置与公告，开屏停留片刻后按登录状态跳转，并校验登录态
    LaunchedEffect(Unit) {
        // Launched as its own job, so the 900 ms splash delay below runs in parallel and slow
        // settings or notice requests do not lengthen it.
        scope.launch { AppRootLoadPublicData(api, appSettingsState, store, noticesState, popupNoticeState)() }
        delay(900)
        // The stage is chosen from the stored login before the server confirms it. A saved session
        // therefore reaches HOME at once and is sent back to AUTH only if the profile check below
        // rejects it.
        stage = if (store.isLoggedIn) Stage.HOME else Stage.AUTH
        if (!store.isLoggedIn) return@LaunchedEffect
        // Only a failure whose message contains 401 or the login keyword clears the store and
        // returns to AUTH. Other failures, such as a network error, leave the user on HOME with
        // the cached profile.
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
        // Keyed on stage. Leaving HOME cancels the loop, and entering HOME again restarts it with
        // tick at 0, so the first report comes 15 s after entering.
        if (stage != Stage.HOME) return@LaunchedEffect
        var tick = 0
        while (true) {
            delay(15_000)
            tick++
            appRootFlushUsageWithHeartbeat(store, api, reportedBytesState, usageFailStreakState, profileState, serverOnlineState, serverMessageState, context, fromHeartbeat = true)
            // tick counts 15 s periods, and only even ticks also probe. Tick 1 (15 s) only
            // reports. Tick 2 (30 s) reports and then probes.
            if (tick % 2 == 0) {
                // A successful probe sets serverOnline back to true and clears the message, even
                // if the heartbeat just before marked the server offline.
                val ok = api.probe()
                serverOnline = ok
                serverMessage = if (ok) null else "无法连接服务器，暂时无法使用，请检查网络后重试"
            }
        }
    }

    // Exactly one stage screen is composed at a time. Values remembered inside a branch are
    // dropped when the stage changes.
    when (stage) {
        Stage.SPLASH -> SplashScreen()
        Stage.AUTH -> {
            // onSubmit sets loading and clears the old error on the main thread before launching
            // the request, so the form reacts before any network work starts.
            AuthScreen(
                isRegister = isRegister,
                loading = loading,
                error = loginError,
                serverText = store.apiBase,
                settings = appSettings,
                onToggleMode = {
                    isRegister = !isRegister
                    loginError = null
                },
                onBack = { },
                onServerChange = {
                    store.apiBase = it
                    loginError = null
                },
                onSubmit = { username, password, invite ->
                    loading = true
                    loginError = null
                    scope.launch { AppRootAuthenticate(api, username, password, invite, isRegisterState, profileState, noticesState, stageState, loginErrorState, loadingState)() }
                }
            )
        }
        Stage.HOME -> {
            // All HOME state below is remembered inside this branch. Logging out and logging back
            // in therefore starts again at tab 0, with no overlay and empty room and version data.
            val tabState = remember { mutableStateOf(0) }; var tab by tabState // 0 首页,1 联机房,其余 我的
            val refreshingState = remember { mutableStateOf(false) }; var refreshing by refreshingState
            val msgState = remember { mutableStateOf<String?>(null) }; var msg by msgState
            val msgErrorState = remember { mutableStateOf(false) }; var msgError by msgErrorState
            // 顶级覆盖面：子屏独立覆盖首页/底栏（账户/版本更新/兑换码/公告）
            val overlayState = remember { mutableStateOf(Overlay.NONE) }; var overlay by overlayState
            // Read from the store once per HOME entry; dismissing a popup notice records the seen
            // popup id, not this value.
            val readCursorState = remember { mutableStateOf(store.lastSeenNoticeId) }; var readCursor by readCursorState
            val noticeLoadingState = remember { mutableStateOf(false) }; var noticeLoading by noticeLoadingState
            val noticeErrorState = remember { mutableStateOf<String?>(null) }; var noticeError by noticeErrorState
            val redeemLoadingState = remember { mutableStateOf(false) }; var redeemLoading by redeemLoadingState
            val redeemMsgState = remember { mutableStateOf<String?>(null) }; var redeemMsg by redeemMsgState
            val redeemErrState = remember { mutableStateOf(false) }; var redeemErr by redeemErrState
            val versionInfoState = remember { mutableStateOf<VersionInfo?>(null) }; var versionInfo by versionInfoState
            val versionLoadingState = remember { mutableStateOf(false) }; var versionLoading by versionLoadingState
            val versionErrorState = remember { mutableStateOf<String?>(null) }; var versionError by versionErrorState
            // frp 内网穿透房间
            val frpRoomsState = remember { mutableStateOf<List<FrpRoom>>(emptyList()) }; var frpRooms by frpRoomsState
            val frpUsedState = remember { mutableStateOf(0L) }; var frpUsed by frpUsedState
            val frpMaxState = remember { mutableStateOf(0) }; var frpMax by frpMaxState
            val frpLoadingState = remember { mutableStateOf(false) }; var frpLoading by frpLoadingState
            val frpErrorState = remember { mutableStateOf<String?>(null) }; var frpError by frpErrorState
            val frpMsgState = remember { mutableStateOf<String?>(null) }; var frpMsg by frpMsgState
            val frpMsgErrorState = remember { mutableStateOf(false) }; var frpMsgError by frpMsgErrorState
            val frpBusyState = remember { mutableStateOf(false) }; var frpBusy by frpBusyState
            val frpCreatedState = remember { mutableStateOf<FrpCreated?>(null) }; var frpCreated by frpCreatedState
            // 进入联机房即加载；停留期间每 10 秒静默刷新，切走 tab 则停止。
            LaunchedEffect(tab) {
                // Only tab 1 runs the loader. Any other tab returns at once, and because the
                // effect is keyed on tab, the previous loop has already been cancelled.
                if (tab != 1) return@LaunchedEffect
                // The first load shows the loading flag. The periodic reloads pass false, so the
                // list refreshes without a spinner.
                loadFrp(scope, frpLoadingState, api, frpRoomsState, frpUsedState, frpMaxState, frpErrorState)
                while (true) {
                    delay(10_000)
                    loadFrp(scope, frpLoadingState, api, frpRoomsState, frpUsedState, frpMaxState, frpErrorState, false)
                }
            }

            // A notice counts as unread when its id is above the read cursor. With a cursor of 5
            // and notices 3, 6 and 9, the count is 2.
            val unread = notices.count { it.id > readCursor }

            // While an overlay is open it replaces both the tab content and the bottom bar.
            // Otherwise the bar is drawn last in the Box, aligned to the bottom centre over the
            // tab content.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                if (overlay != Overlay.NONE) {
                    when (overlay) {
                        // Leaving the account overlay clears msg and nickMsg, so stale feedback
                        // does not reappear the next time it opens.
                        Overlay.ACCOUNT -> AccountScreen(
                            profile = profile, nickMessage = nickMsg, nickMessageIsError = nickMsgError, message = msg, messageIsError = msgError,
                            onBack = { overlay = Overlay.NONE; msg = null; nickMsg = null },
                            onRenameNickname = { v -> onNicknameSubmit(scope, msgState, nickMsgState, api, profileState, nickMsgErrorState, v) },
                            onChangePassword = { op, np -> onPasswordSubmit(scope, msgState, nickMsgState, api, msgErrorState, op, np) }
                        )
                        // The version check can be retried from inside the overlay. Download
                        // failures are reported through versionError, which this screen shows.
                        Overlay.UPDATE -> UpdateScreen(
                            currentVersion = AppBuild.VERSION_NAME, info = versionInfo, loading = versionLoading, error = versionError,
                            onBack = { overlay = Overlay.NONE },
                            onRetry = { checkVersion(scope, versionLoadingState, versionErrorState, api, versionInfoState) },
                            onDownload = { url -> launchDownload(versionErrorState, context, url) }
                        )
                        // redeemEnabled defaults to true when settings have not loaded or their
                        // request failed.
                        Overlay.REDEEM -> RedeemScreen(
                            enabled = appSettings?.redeemEnabled ?: true, loading = redeemLoading, message = redeemMsg, messageIsError = redeemErr,
                            onBack = { overlay = Overlay.NONE; redeemMsg = null },
                            onSubmit = { code -> onRedeemSubmit(scope, redeemLoadingState, redeemMsgState, api, redeemErrState, profileState, code) }
                        )
                        // Refreshing from this overlay passes markRead = true, so the read cursor
                        // can move and lower the unread count on the profile tab.
                        Overlay.NOTICES -> NoticesScreen(
                            notices = notices, loading = noticeLoading, error = noticeError,
                            onBack = { overlay = Overlay.NONE },
                            onRefresh = { reloadNotices(scope, noticeLoadingState, noticeErrorState, api, store, noticesState, readCursorState, markRead = true) }
                        )
                        // Cannot be reached inside the outer check. It is there so the when covers
                        // every Overlay value.
                        Overlay.NONE -> {}
                    }
                } else {
                    if (tab == 0) {
                        // Node name, host and port are read from the store on each recomposition,
                        // so they show the values stored at that time.
                        HomeScreen(
                            snapshot = snapshot, nodeName = store.nodeName, nodeHost = store.nodeHost, nodePort = store.nodePort,
                            logs = logs, serverOnline = serverOnline, serverChecking = serverChecking, serverMessage = serverMessage,
                            onToggle = {
                                onConnectToggle(snapshot, scope, store, reportedBytesState, api, profileState, context, vpnPermission,
                                    serverCheckingState, serverOnlineState, serverMessageState, stageState)
                            },
                            onRefresh = { onServerRefresh(scope, api, serverOnlineState, serverMessageState, profileState) }
                        )
                    } else if (tab == 1) {
                        // Every room action sets busy and clears frpMsg before its request. The
                        // rename, password and delete handlers then reload the list after the
                        // request.
                        FrpScreen(
                            rooms = frpRooms, used = frpUsed, maxPerHost = frpMax,
                            loading = frpLoading, error = frpError, msg = frpMsg, msgError = frpMsgError, busy = frpBusy, created = frpCreated,
                            onRefresh = { frpMsg = null; loadFrp(scope, frpLoadingState, api, frpRoomsState, frpUsedState, frpMaxState, frpErrorState) },
                            onCreate = { name, password -> onFrpCreate(scope, frpBusyState, frpMsgState, api, frpMsgErrorState, frpCreatedState, frpLoadingState, frpRoomsState, frpUsedState, frpMaxState, frpErrorState, name, password) },
                            onRename = { room, name -> onFrpRename(scope, frpBusyState, frpMsgState, api, frpMsgErrorState, frpLoadingState, frpRoomsState, frpUsedState, frpMaxState, frpErrorState, room, name) },
                            onChangePassword = { room, pass -> onFrpPasswordChange(scope, frpBusyState, frpMsgState, api, frpMsgErrorState, frpLoadingState, frpRoomsState, frpUsedState, frpMaxState, frpErrorState, room, pass) },
                            onDelete = { room -> onFrpDelete(scope, frpBusyState, frpMsgState, api, frpMsgErrorState, frpLoadingState, frpRoomsState, frpUsedState, frpMaxState, frpErrorState, room) },
                            onCreatedDismiss = { frpCreated = null }
                        )
                    } else {
                        // The profile tab is the entry point for the four overlays. Each open
                        // handler resets that overlay's feedback before showing it.
                        ProfileScreen(
                            profile = profile, refreshing = refreshing, msg = msg, msgError = msgError,
                            nickMsg = nickMsg, nickMsgError = nickMsgError, unread = unread,
                            redeemEnabled = appSettings?.redeemEnabled ?: true,
                            version = AppBuild.VERSION_NAME,
                            onRefresh = { onProfileRefresh(scope, refreshingState, msgState, api, profileState, msgErrorState) },
                            onOpenAccount = { msg = null; nickMsg = null; overlay = Overlay.ACCOUNT },
                            onOpenNotices = { overlay = Overlay.NOTICES; onNoticesOpen(scope, noticeLoadingState, noticeErrorState, api, store, noticesState, readCursorState) },
                            onOpenRedeem = { overlay = Overlay.REDEEM; redeemMsg = null; redeemErr = false },
                            onOpenUpdate = {
                                overlay = Overlay.UPDATE; versionInfo = null
                                checkVersion(scope, versionLoadingState, versionErrorState, api, versionInfoState)
                            },
                            onLogout = {
                                onLogoutClick(scope, snapshot, api, store, reportedBytesState, profileState, context, nickMsgState, tabState, msgState, overlayState, stageState, isRegisterState)
                            }
                        )
                    }
                    // Selecting a tab also clears msg, so a message from the profile tab does not
                    // follow the user to another tab.
                    MrBottomBar(
                        current = tab,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp),
                        onSelect = { tab = it; msg = null }
                    )
                }
            }
        }
    }
    // 公告弹窗
    val noticePopup = popupNotice
    // Drawn outside the stage switch, so a popup can appear over the splash, login or home screen
    // alike. Dismissing it records its id as the seen popup id.
    if (noticePopup != null) {
        // onPopupDismiss stores the popup's id before hiding it. The loader compares that id on
        // its next run and will not show the same popup again.
        NoticeDialog(notice = noticePopup, onDismiss = { onPopupDismiss(store, noticePopup, popupNoticeState) })
    }
}

@Composable
private fun MrLogo() {
    // A 72 dp circle with a coloured shadow, holding a LogoRing drawn at the same size.
    Box(
        modifier = Modifier.size(72.dp).shadow(14.dp, CircleShape, ambientColor = BrandPurple, spotColor = BrandBlue),
        contentAlignment = Alignment.Center
    ) { LogoRing(size = 72f) }
}

// 渐变圆环 logo
@Composable
private fun LogoRing(size: Float = 88f) {
    // Sweep gradient whose first and last colours match, so the ring has no visible seam where the
    // sweep wraps around.
    val sweep = Brush.sweepGradient(listOf(Color(0xFF7AD0FF), Color(0xFF6F8EFF), Color(0xFFC26BFF), Color(0xFFFF7A85), Color(0xFF7AD0FF)))
    Canvas(Modifier.size(size.dp)) {
        // The radius leaves 3 px of margin inside the smaller side, and topLeft centres a 2r
        // square. On a 216×216 px canvas, r = 105 and topLeft = (3, 3).
        val r = this.size.minDimension / 2f - 3f
        val stroke = 9f
        val topLeft = Offset((this.size.width - 2 * r) / 2f, (this.size.height - 2 * r) / 2f)
        // A full 360° ring in the sweep gradient. The arc below is then drawn on top of it.
        drawArc(sweep, 0f, 360f, useCenter = false, topLeft = topLeft, size = androidx.compose.ui.geometry.Size(2 * r, 2 * r), style = Stroke(width = stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round))
        // A 230° arc starting at -70°, in the same stroke width, drawn over the ring. Compose
        // measures angles in degrees from the 3 o'clock direction, clockwise.
        drawArc(
            Brush.linearGradient(listOf(Color(0xFF7AD0FF), Color(0xFF6F8EFF), Color(0xFFC26BFF), Color(0xFFFF7A85))),
            -70f, 230f, useCenter = false, topLeft = topLeft, size = androidx.compose.ui.geometry.Size(2 * r, 2 * r),
            style = Stroke(width = stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        )
        val cyan = Color(0xFF7AD0FF); val pink = Color(0xFFFF8FB4)
        // These strokes and the dot use fixed pixel coordinates. Unlike the ring, they do not
        // scale with the canvas size.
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
    // Large title with a dimmed subtitle below, separated by a 2 dp gap.
    Column(Modifier.padding(top = 8.dp, bottom = 2.dp)) {
        Text("风韵冥", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Spacer(Modifier.height(2.dp))
        Text(subtitle, color = Color.White.copy(alpha = .58f), fontSize = 12.sp)
    }
}


// Read and write helpers for the app root's observable state, and the suspend loader that
// fetches public settings and notices.
private fun readStage(stageState: MutableState<Stage>): Stage {
    return stageState.value
}

private fun writeStage(stageState: MutableState<Stage>, stage: Stage) {
    stageState.value = stage
}

private fun readIsRegister(isRegisterState: MutableState<Boolean>): Boolean {
    return isRegisterState.value
}

private fun writeIsRegister(isRegisterState: MutableState<Boolean>, value: Boolean) {
    isRegisterState.value = value
}

private fun writeLoading(loadingState: MutableState<Boolean>, value: Boolean) {
    loadingState.value = value
}

private fun readLoading(loadingState: MutableState<Boolean>): Boolean {
    return loadingState.value
}

private fun readError(errorState: MutableState<String?>): String? {
    return errorState.value
}

private fun writeError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

private fun readProfile(profileState: MutableState<UserProfile?>): UserProfile? {
    return profileState.value
}

private fun writeProfile(profileState: MutableState<UserProfile?>, profile: UserProfile?) {
    profileState.value = profile
}

private fun readReportedBytes(reportedBytesState: MutableState<Long>): Long {
    return reportedBytesState.value
}

/**
 * internal rather than private, so other files in the module can also reset the reporting
 * baseline.
 */
internal fun writeReportedBytes(reportedBytesState: MutableState<Long>, bytes: Long) {
    reportedBytesState.value = bytes
}

private fun readServerOnline(serverOnlineState: MutableState<Boolean>): Boolean {
    return serverOnlineState.value
}

private fun writeServerOnline(serverOnlineState: MutableState<Boolean>, value: Boolean) {
    serverOnlineState.value = value
}

private fun readServerChecking(serverCheckingState: MutableState<Boolean>): Boolean {
    return serverCheckingState.value
}

private fun writeServerChecking(serverCheckingState: MutableState<Boolean>, value: Boolean) {
    serverCheckingState.value = value
}

private fun readServerMessage(serverMessageState: MutableState<String?>): String? {
    return serverMessageState.value
}

private fun writeServerMessage(serverMessageState: MutableState<String?>, message: String?) {
    serverMessageState.value = message
}

private fun readUsageFailStreak(usageFailStreakState: MutableState<Int>): Int {
    return usageFailStreakState.value
}

private fun writeUsageFailStreak(usageFailStreakState: MutableState<Int>, streak: Int) {
    usageFailStreakState.value = streak
}

private fun readNickMsg(nickMsgState: MutableState<String?>): String? {
    return nickMsgState.value
}

private fun writeNickMsg(nickMsgState: MutableState<String?>, message: String?) {
    nickMsgState.value = message
}

private fun readNickMsgError(nickMsgErrorState: MutableState<Boolean>): Boolean {
    return nickMsgErrorState.value
}

private fun writeNickMsgError(nickMsgErrorState: MutableState<Boolean>, value: Boolean) {
    nickMsgErrorState.value = value
}

private fun readAppSettings(appSettingsState: MutableState<AppSettings?>): AppSettings? {
    return appSettingsState.value
}

private fun writeAppSettings(appSettingsState: MutableState<AppSettings?>, settings: AppSettings?) {
    appSettingsState.value = settings
}

private fun readNotices(noticesState: MutableState<List<AppNotice>>): List<AppNotice> {
    return noticesState.value
}

private fun writeNotices(noticesState: MutableState<List<AppNotice>>, notices: List<AppNotice>) {
    noticesState.value = notices
}

private fun readPopupNotice(popupNoticeState: MutableState<AppNotice?>): AppNotice? {
    return popupNoticeState.value
}

private fun writePopupNotice(popupNoticeState: MutableState<AppNotice?>, notice: AppNotice?) {
    popupNoticeState.value = notice
}

/**
 * Settings are fetched before notices because the popup decision reads the noticePopup switch from
 * settings. Each request is wrapped on its own, so a settings failure still lets notices load.
 */
internal suspend fun appRootLoadPublicData(
    api: Api,
    appSettings: MutableState<AppSettings?>,
    store: AuthStore,
    notices: MutableState<List<AppNotice>>,
    popupNotice: MutableState<AppNotice?>
) {
    // On failure the holder keeps its previous value, which is null at startup. The popup switch
    // then falls back to true.
    val settingsResult = runCatching { api.publicSettings() }
    if (settingsResult.isSuccess) {
        writeAppSettings(appSettings, settingsResult.getOrThrow())
    }
    val bundleResult = runCatching { api.notices() }
    // If notices fail, the function stops here. The notice list and popup holder stay as they
    // were.
    if (!bundleResult.isSuccess) {
        return
    }
    val bundle: NoticeBundle = bundleResult.getOrThrow()
    writeNotices(notices, bundle.notices)
    val popupId = bundle.popupId
    val settings = readAppSettings(appSettings)
    val noticePopup = settings?.noticePopup ?: true
    // Show the popup notice only if enabled and not already seen.
    if (popupId > 0L && noticePopup && popupId != store.seenPopupId) {
        // If the popup id is not in the fetched list, found is null and writing it clears any
        // pending popup.
        val found = bundle.notices.firstOrNull { it.id == popupId }
        writePopupNotice(popupNotice, found)
    }
}

/**
 * Same delta logic as the heartbeat version below. The difference is that a thrown report error is
 * caught and simply skips this round, without touching the failure streak or the proxy.
 */
internal suspend fun appRootFlushUsage(
    store: AuthStore,
    reportedBytes: MutableState<Long>,
    api: Api,
    profile: MutableState<UserProfile?>
) {
    val snapshot = ProxyManager.snapshot
    // The total counts bytes in both directions. The baseline is compared against this sum, not
    // against either counter alone.
    val traffic = snapshot.rxBytes + snapshot.txBytes
    // A zero total means the counters restarted, so the reported baseline goes back to zero.
    if (traffic <= 0L) {
        writeReportedBytes(reportedBytes, 0L)
        return
    }

    // For example, counters summing to 1500 with a baseline of 1000 give a delta of 500. After a
    // successful report the baseline becomes 1500.
    val delta = traffic - readReportedBytes(reportedBytes)
    // When logged out, nothing is sent and the baseline is kept, so the unsent bytes remain part
    // of the next delta.
    if (delta <= 0L || !store.isLoggedIn) return

    val report = runCatching { api.reportUsage(delta) }
    if (report.isFailure) return

    // The baseline moves only after a successful report, so bytes from a failed report are sent
    // again with the next delta.
    writeReportedBytes(reportedBytes, traffic)

    // The profile is refetched after each successful report and written to both the holder and
    // ProxyManager, so the screen and the proxy layer see the same values.
    val remoteProfile = runCatching { api.profile() }
    if (remoteProfile.isSuccess) {
        writeProfile(profile, remoteProfile.getOrThrow())
        ProxyManager.profile = remoteProfile.getOrThrow()
    }
}

internal fun appRootStopVpnService(context: Context) {
    // The stop request goes through startService with ACTION_STOP. runCatching absorbs any
    // exception, such as the IllegalStateException Android throws for some background service
    // starts, so stopping never crashes the caller.
    runCatching {
        val intent = Intent(context, MrProxyVpnService::class.java).apply {
            action = MrProxyVpnService.ACTION_STOP
        }
        context.startService(intent)
    }
}

private suspend fun appRootFlushUsageWithHeartbeat(
    store: AuthStore,
    api: Api,
    reportedBytes: MutableState<Long>,
    usageFailStreak: MutableState<Int>,
    profile: MutableState<UserProfile?>,
    serverOnline: MutableState<Boolean>,
    serverMessage: MutableState<String?>,
    context: Context,
    fromHeartbeat: Boolean
) {
    val snapshot = ProxyManager.snapshot
    val traffic = snapshot.rxBytes + snapshot.txBytes
    // A zero or negative total resets the baseline but leaves the failure streak unchanged.
    if (traffic <= 0L) {
        writeReportedBytes(reportedBytes, 0L)
        return
    }

    val delta = traffic - readReportedBytes(reportedBytes)
    if (delta <= 0L || !store.isLoggedIn) return

    // Here failure is judged by reportUsage's Boolean result, not by a caught exception.
    val ok = api.reportUsage(delta)
    if (!ok) {
        // The streak keeps growing past 2 while reports keep failing, so the stop below repeats on
        // each further failed heartbeat while the status is still CONNECTED. Example: a failure at
        // 15 s gives streak 1, and another at 30 s gives streak 2 and stops the proxy.
        writeUsageFailStreak(usageFailStreak, readUsageFailStreak(usageFailStreak) + 1)
        // Two failed heartbeat reports in a row while connected stop the proxy.
        if (fromHeartbeat && readUsageFailStreak(usageFailStreak) >= 2 && snapshot.status == ProxyStatus.CONNECTED) {
            writeServerOnline(serverOnline, false)
            writeServerMessage(serverMessage, "服务器连接已中断，代理已停止")
            ProxyManager.markError("服务器连接已中断，代理已停止")
            ProxyManager.log("连续上报失败，已自动断开，避免离线使用")
            appRootStopVpnService(context)
        }
        return
    }

    writeReportedBytes(reportedBytes, traffic)
    // One successful report resets the streak, so only failures that follow each other without a
    // success in between lead to a stop.
    writeUsageFailStreak(usageFailStreak, 0)

    val remoteProfile = runCatching { api.profile() }
    if (remoteProfile.isSuccess) {
        writeProfile(profile, remoteProfile.getOrThrow())
        ProxyManager.profile = remoteProfile.getOrThrow()
    }
}

// ── 启动 VpnService，把当前节点参数传给服务 ──────────
internal fun startVpnService(context: Context, store: AuthStore) {
    // Node host, port, path and uuid are read from the store at the moment of starting. Node
    // changes made later reach the service only on the next start.
    val intent = Intent(context, MrProxyVpnService::class.java).apply {
        action = MrProxyVpnService.ACTION_START
        putExtra("host", store.nodeHost)
        putExtra("port", store.nodePort)
        putExtra("path", store.nodePath)
        putExtra("uuid", store.nodeUuid)
    }
    context.startForegroundService(intent)  // API 26+
}

// 登录/注册请求：成功后拉取资料与公告并进入下一阶段
private suspend fun authFlow(
    api: Api, username: String, password: String, inviteCode: String,
    isRegisterDelegate: MutableState<Boolean>, profileDelegate: MutableState<UserProfile?>,
    noticesDelegate: MutableState<List<AppNotice>>, stageDelegate: MutableState<Stage>,
    errorDelegate: MutableState<String?>, loadingDelegate: MutableState<Boolean>,
) {
    // Register or login is chosen from the holder's value when the coroutine runs. The invite code
    // is sent only for registration.
    val result = runCatching {
        if (isRegisterDelegate.value) api.register(username, password, inviteCode) else api.login(username, password)
    }
    // The value returned by login or register is unused; only success or failure matters. If
    // fetching notices fails, an empty list is used instead, so a notice error never blocks the
    // move to HOME.
    result.fold(
        onSuccess = {
            profileDelegate.value = api.profile()
            noticesDelegate.value = runCatching { api.notices().notices }.getOrElse { emptyList() }
            stageDelegate.value = Stage.HOME   // 登录/注册成功 → 主界面
            errorDelegate.value = null
        },
        onFailure = { errorDelegate.value = it.message ?: "请求失败" },
    )
    // Reached after either branch of the fold, so the form's loading state ends on both success
    // and failure.
    loadingDelegate.value = false
}

// 提交登录/注册表单
private fun onSubmit(
    scope: CoroutineScope, loadingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>, api: Api, isRegister: MutableState<Boolean>,
    profileDelegate: MutableState<UserProfile?>, noticesDelegate: MutableState<List<AppNotice>>,
    stageDelegate: MutableState<Stage>, username: String, password: String, inviteCode: String,
) {
    // The flags are set before the launch, so the form shows loading and no old error in the same
    // frame as the tap.
    loadingDelegate.value = true
    errorDelegate.value = null
    scope.launch {
        authFlow(
            api, username, password, inviteCode, isRegister, profileDelegate,
            noticesDelegate, stageDelegate, errorDelegate, loadingDelegate
        )
    }
}

/**
 * The getters and setters from here to the FRP loader are one-line reads and writes of the
 * HOME-stage holders, one pair per field.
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

/**
 * The read cursor is a notice id. Notices with a higher id count as unread.
 */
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

/**
 * Carries the usedBytes value from the room list response.
 */
private fun getFrpUsed(frpUsedDelegate: MutableState<Long>): Long {
    return frpUsedDelegate.value
}

private fun setFrpUsed(frpUsedDelegate: MutableState<Long>, value: Long) {
    frpUsedDelegate.value = value
}

/**
 * Carries maxRooms from the room list response. It is shown as the per-host room limit.
 */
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
internal fun loadFrp(
    scope: CoroutineScope, frpLoadingDelegate: MutableState<Boolean>, api: Api,
    frpRoomsDelegate: MutableState<List<FrpRoom>>, frpUsedDelegate: MutableState<Long>,
    frpMaxDelegate: MutableState<Int>, frpErrorDelegate: MutableState<String?>,
    showLoading: Boolean = true,
)
{
    // The loading flag is set only for visible loads, but it is cleared at the end of every
    // completed load. A silent refresh can therefore also end a spinner started by another call.
    if (showLoading) setFrpLoading(frpLoadingDelegate, true)
    scope.launch {
        // On failure the previous rooms, usage and limit stay on screen. Only the error text
        // changes, with a fixed message used when the exception has none.
        runCatching { api.frpRooms() }.fold(
            onSuccess = {
                setFrpRooms(frpRoomsDelegate, it.rooms)
                setFrpUsed(frpUsedDelegate, it.usedBytes)
                setFrpMax(frpMaxDelegate, it.maxRooms)
                setFrpError(frpErrorDelegate, null)
            },
            onFailure = { setFrpError(frpErrorDelegate, it.message ?: "房间列表加载失败") },
        )
        // Runs after the fold for both outcomes, because runCatching keeps a failed request from
        // skipping this line.
        setFrpLoading(frpLoadingDelegate, false)
    }
}

private fun getVersionInfo(versionInfoDelegate: MutableState<VersionInfo?>): VersionInfo? {
    return versionInfoDelegate.value
}

/**
 * Cleared to null before each check, so the update screen can tell a new load from an earlier
 * result.
 */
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

@Composable private fun SplashScreen() {
    // Shown while the startup effect waits 900 ms. It is a vertical gradient with the brand mark
    // and text centred.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0A1220), BgDeep))), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            BrandMark(96)
            Spacer(Modifier.height(22.dp))
            Text("MR VPN", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            Spacer(Modifier.height(8.dp))
            Text("安全 · 极速 · 私有节点", color = TextSub, fontSize = 12.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(4.dp))
            Text("ks@示例用户", color = Accent.copy(alpha = 0.7f), fontSize = 10.sp, letterSpacing = 1.sp)
        }
    }
}

// ===== FRP 内网穿透：房间操作 =====
private fun onFrpRename(scope: CoroutineScope, frpBusy: MutableState<Boolean>, frpMsg: MutableState<String?>, api: Api, frpMsgError: MutableState<Boolean>, frpLoading: MutableState<Boolean>, frpRooms: MutableState<List<FrpRoom>>, frpUsed: MutableState<Long>, frpMax: MutableState<Int>, frpError: MutableState<String?>, room: FrpRoom, newName: String) {
        // Busy is set and the old message cleared before the request, so the room screen can block
        // further actions while this one runs.
        frpBusy.value = true; frpMsg.value = null
        // The rename helper also receives the scope and the list holders, so it can start a
        // room-list reload itself once it finishes.
        scope.launch { renameFrpRoomAndReload(api, room, newName, frpMsgError, frpMsg, frpBusy, scope, frpLoading, frpRooms, frpUsed, frpMax, frpError) }
    }

private fun onFrpPasswordChange(scope: CoroutineScope, frpBusy: MutableState<Boolean>, frpMsg: MutableState<String?>, api: Api, frpMsgError: MutableState<Boolean>, frpLoading: MutableState<Boolean>, frpRooms: MutableState<List<FrpRoom>>, frpUsed: MutableState<Long>, frpMax: MutableState<Int>, frpError: MutableState<String?>, room: FrpRoom, newPass: String) {
        frpBusy.value = true; frpMsg.value = null
        // The reload is passed as a lambda. Its Boolean argument becomes loadFrp's showLoading
        // flag, so the helper decides whether the reload shows the spinner.
        scope.launch { roomPasswordUpdate(api, room, newPass, frpMsgError, frpMsg, frpBusy) { loadFrp(scope, frpLoading, api, frpRooms, frpUsed, frpMax, frpError, it) } }
    }

private fun onFrpDelete(scope: CoroutineScope, frpBusy: MutableState<Boolean>, frpMsg: MutableState<String?>, api: Api, frpMsgError: MutableState<Boolean>, frpLoading: MutableState<Boolean>, frpRooms: MutableState<List<FrpRoom>>, frpUsed: MutableState<Long>, frpMax: MutableState<Int>, frpError: MutableState<String?>, room: FrpRoom) {
        frpBusy.value = true; frpMsg.value = null
        // Deletion follows the same pattern as the password change: busy first, then a helper
        // given a reload lambda that takes the showLoading flag.
        scope.launch { roomDelete(api, room, frpMsgError, frpMsg, frpBusy) { loadFrp(scope, frpLoading, api, frpRooms, frpUsed, frpMax, frpError, it) } }
    }

private fun onProfileRefresh(scope: CoroutineScope, refreshing: MutableState<Boolean>, msg: MutableState<String?>, api: Api, profile: MutableState<UserProfile?>, msgError: MutableState<Boolean>) {
        // Sets refreshing and clears msg before the profile request, so old feedback disappears as
        // soon as the refresh begins.
        refreshing.value = true; msg.value = null
        scope.launch { profileSync(api, profile, msgError, msg, refreshing) }
    }

private fun onLogoutClick(scope: CoroutineScope, snapshot: ProxySnapshot, api: Api, store: AuthStore, reportedBytes: MutableState<Long>, profile: MutableState<UserProfile?>, context: Context, nickMsg: MutableState<String?>, tab: MutableState<Int>, msg: MutableState<String?>, overlay: MutableState<Overlay>, stage: MutableState<Stage>, isRegister: MutableState<Boolean>) {
                // The snapshot passed here is the one captured at the last recomposition, so
                // logout acts on the proxy status seen then.
                scope.launch { appRootLogout(snapshot, api, store, reportedBytes, profile, context, nickMsg, tab, msg, overlay, stage, isRegister) }
            }

/**
 * Records the dismissed popup's id in the store before clearing the holder. The next load then
 * skips that popup. Dismissing does not move the unread read cursor.
 */
private fun onPopupDismiss(store: AuthStore, popup: AppNotice, popupNotice: MutableState<AppNotice?>) { store.seenPopupId = popup.id; popupNotice.value = null }
