package com.raldatro.mrproxy

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.core.ProxySnapshot
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.FrpRoom
import com.raldatro.mrproxy.ui.BrandMark
import com.raldatro.mrproxy.ui.theme.Accent
import com.raldatro.mrproxy.ui.theme.BgDeep
import com.raldatro.mrproxy.ui.theme.TextMain
import com.raldatro.mrproxy.ui.theme.TextSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable private fun SplashScreen() {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF0A1220), BgDeep))), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            BrandMark(96)
            Spacer(Modifier.height(22.dp))
            Text("MR VPN", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
            Spacer(Modifier.height(8.dp))
            Text("安全 · 极速 · 私有节点", color = TextSub, fontSize = 12.sp, letterSpacing = 1.sp)
            Spacer(Modifier.height(4.dp))
            // The 0.7 alpha dims the accent so this line reads below the tagline.
            Text("ks@示例用户", color = Accent.copy(alpha = 0.7f), fontSize = 10.sp, letterSpacing = 1.sp)
        }
    }
}

// ===== FRP 内网穿透：房间操作 =====
private fun appRootLambda137_14_0(scope: CoroutineScope, frpBusy: MutableState<Boolean>, frpMsg: MutableState<String?>, api: Api, frpMsgError: MutableState<String?>, frpLoading: MutableState<Boolean>, frpRooms: MutableState<List<FrpRoom>>, frpUsed: MutableState<Int>, frpMax: MutableState<Int>, frpError: MutableState<String?>, room: FrpRoom, newName: String) {
        // The busy flag and old message are set on the caller's thread before the coroutine
        // starts, so the UI shows the rename as pending and drops stale text at once.
        frpBusy.value = true; frpMsg.value = null
        scope.launch { appRoot8_15_1_1(api, room, newName, frpMsgError, frpMsg, frpBusy, scope, frpLoading, frpRooms, frpUsed, frpMax, frpError) }
    }

private fun appRootLambda137_15_0(scope: CoroutineScope, frpBusy: MutableState<Boolean>, frpMsg: MutableState<String?>, api: Api, frpMsgError: MutableState<String?>, frpLoading: MutableState<Boolean>, frpRooms: MutableState<List<FrpRoom>>, frpUsed: MutableState<Int>, frpMax: MutableState<Int>, frpError: MutableState<String?>, room: FrpRoom, newPass: String) {
        // The busy flag is set and the old message cleared before launching, the same as for a
        // rename, so a password change starts with no leftover result text.
        frpBusy.value = true; frpMsg.value = null
        scope.launch { appRoot8_16_1_1(api, room, newPass, frpMsgError, frpMsg, frpBusy, scope, frpLoading, frpRooms, frpUsed, frpMax, frpError) }
    }

private fun appRootLambda137_16_0(scope: CoroutineScope, frpBusy: MutableState<Boolean>, frpMsg: MutableState<String?>, api: Api, frpMsgError: MutableState<String?>, frpLoading: MutableState<Boolean>, frpRooms: MutableState<List<FrpRoom>>, frpUsed: MutableState<Int>, frpMax: MutableState<Int>, frpError: MutableState<String?>, room: FrpRoom) {
        // The busy flag is raised and the message cleared before any suspend work, so the room
        // action is pending from the first frame.
        frpBusy.value = true; frpMsg.value = null
        scope.launch { appRoot8_17_1_1(api, room, frpMsgError, frpMsg, frpBusy, scope, frpLoading, frpRooms, frpUsed, frpMax, frpError) }
    }

private fun appRootLambda137_18_0(scope: CoroutineScope, refreshing: MutableState<Boolean>, msg: MutableState<String?>, api: Api, profile: MutableState<UserProfile?>, msgError: MutableState<String?>) {
        // The refreshing flag and cleared message apply before the profile request is launched, so
        // the indicator shows without waiting for the coroutine.
        refreshing.value = true; msg.value = null
        scope.launch { appRoot8_19_1_1(api, profile, msgError, msg, refreshing) }
    }

private fun appRootLambda137_23_0(scope: CoroutineScope, snapshot: ProxySnapshot, api: Api, store: AuthStore, reportedBytes: MutableState<Long>, profile: MutableState<UserProfile?>, context: Context, nickMsg: MutableState<String?>, tab: MutableState<Tab>, msg: MutableState<String?>, overlay: MutableState<Overlay>, stage: MutableState<String?>, isRegister: MutableState<Boolean>) {
                // Unlike the room and refresh actions, no busy or refreshing flag is set before
                // this launch.
                scope.launch { appRoot8_24_1_1(snapshot, api, store, reportedBytes, profile, context, nickMsg, tab, msg, overlay, stage, isRegister) }
            }

/**
 * The popup id is stored before the state is cleared, so the dismissed notice is recorded as seen,
 * not just hidden for this run.
 */
private fun appRootLambda138_0(store: AuthStore, popup: AppNotice, popupNotice: MutableState<AppNotice?>) { store.setSeenPopupId(popup.id); popupNotice.value = null }
