/*
 * Renders the user page from parameters only: an account card, a menu card and a logout button,
 * with every action passed up through callbacks. With a null profile the card shows only a
 * placeholder name, the refresh pill and any messages. The account card shows expiry from a
 * seconds timestamp, traffic used against the limit, and a thin progress bar. A limit of zero or
 * less means unlimited, which shows an "unlimited" label and an empty bar.
 */
package com.raldatro.mrproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.data.UserProfile
import com.raldatro.mrproxy.ui.theme.accent
import com.raldatro.mrproxy.ui.theme.accent2
import com.raldatro.mrproxy.ui.theme.bgCard
import com.raldatro.mrproxy.ui.theme.bgDeep
import com.raldatro.mrproxy.ui.theme.danger
import com.raldatro.mrproxy.ui.theme.stroke
import com.raldatro.mrproxy.ui.theme.textMain
import com.raldatro.mrproxy.ui.theme.textSub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** expireAt 为秒级时间戳；≤ 0 表示永久 */
private fun expiryText(ts: Long): String =
    if (ts <= 0) "永久" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ts * 1000))

/** 用户页：资料卡 + 功能入口 + 退出登录 */
@Composable
fun ProfileScreen(
    profile: UserProfile?, refreshing: Boolean, msg: String?, msgError: Boolean,
    nickMsg: String?, nickMsgError: Boolean, unread: Int, redeemEnabled: Boolean, version: String,
    onRefresh: () -> Unit, onOpenAccount: () -> Unit, onOpenNotices: () -> Unit,
    onOpenRedeem: () -> Unit, onOpenUpdate: () -> Unit, onLogout: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF070C15), bgDeep)))) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Spacer(Modifier.height(36.dp))
            Text("MR VPN", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text("用户", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(20.dp))

            GlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the remaining width and is cut to one line, so a long name
                    // never pushes the refresh pill off the card.
                    Text(
                        profile?.displayName ?: "未登录", color = textMain, fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f)
                    )
                    Pill(if (refreshing) "同步中…" else "刷新", onRefresh)
                }
                if (profile != null) {
                    // A limit of zero or less is treated as unlimited, both in the text and in the
                    // bar below.
                    val limit = profile.trafficLimit
                    Spacer(Modifier.height(6.dp))
                    Text("账号 ${profile.username}", color = textSub, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("到期时间 ${expiryText(profile.expireAt)}", color = textMain, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "流量 ${human(profile.trafficUsed)} / ${if (limit <= 0) "不限" else human(limit)}",
                        color = textMain, fontSize = 13.sp
                    )
                    Spacer(Modifier.height(10.dp))
                    // 细进度条：不限量时为空轨道；用尽时变红
                    val frac = if (limit <= 0) 0f else (profile.trafficUsed.toFloat() / limit).coerceIn(0f, 1f)
                    // The fraction is used/limit clamped to 0..1: 3 GB of 4 GB gives 0.75, and
                    // usage above the limit draws a full bar. The red fill depends on
                    // quotaExhausted, not on the fraction.
                    Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(stroke)) {
                        // The inner bar is drawn only when the fraction is above zero, so an
                        // unlimited or unused quota leaves just the track.
                        if (frac > 0f) Box(
                            Modifier.fillMaxWidth(frac).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(
                                if (profile.quotaExhausted) Brush.horizontalGradient(listOf(danger, danger))
                                else Brush.horizontalGradient(listOf(accent, accent2))
                            )
                        )
                    }
                }
                // msg and nickMsg are independent lines, each coloured by its own error flag.
                if (msg != null) {
                    Spacer(Modifier.height(10.dp)); Text(msg, color = if (msgError) danger else accent, fontSize = 12.sp)
                }
                if (nickMsg != null) {
                    Spacer(Modifier.height(6.dp)); Text(nickMsg, color = if (nickMsgError) danger else accent, fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(16.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                MenuRow("账号与安全", onClick = onOpenAccount)
                MenuRow("公告", onClick = onOpenNotices) {
                    // The red count badge appears only when unread is positive.
                    if (unread > 0) Box(
                        Modifier.clip(RoundedCornerShape(20.dp)).background(danger).padding(horizontal = 7.dp, vertical = 1.dp)
                    ) { Text("$unread", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                }
                MenuRow("兑换码", onClick = onOpenRedeem) {
                    // When redeeming is disabled the row only gets a grey label and stays
                    // clickable.
                    if (!redeemEnabled) Text("已关闭", color = textSub, fontSize = 12.sp)
                }
                MenuRow("版本更新", onClick = onOpenUpdate) { Text("v$version", color = textSub, fontSize = 12.sp) }
            }

            Spacer(Modifier.height(16.dp))
            val shape = RoundedCornerShape(16.dp)
            // Logout fires onLogout directly, with no confirmation on this screen.
            Box(
                Modifier.fillMaxWidth().height(52.dp).clip(shape).background(bgCard).border(1.dp, danger.copy(alpha = 0.45f), shape)
                    .clickable(role = Role.Button, onClick = onLogout),
                contentAlignment = Alignment.Center
            ) { Text("退出登录", color = danger, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            Spacer(Modifier.height(124.dp))
        }
    }
}

/**
 * The label takes the remaining width, followed by the optional trailing content and a chevron.
 * trailing draws nothing by default.
 */
@Composable
private fun MenuRow(label: String, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textMain, fontSize = 14.sp, modifier = Modifier.weight(1f))
        trailing()
        Text("›", color = textSub, fontSize = 18.sp)
    }
}
