/*
 * Draws three full-screen pages (a notice list, an update check and a redeem-code form) and a
 * notice popup, using Compose Material 3. The pages share one header with a back button, a dark
 * vertical gradient and a scrolling padded column. The caller owns the data, loading and error
 * flags; the screens only report taps back through callbacks such as refresh, retry, the download
 * URL or the typed code. The only state kept here is which notice is expanded and the code being
 * typed. Two helpers turn a notice level string into the colour and label used by both the list
 * and the popup.
 */
package com.raldatro.mrproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.VersionInfo
import com.raldatro.mrproxy.ui.theme.accent
import com.raldatro.mrproxy.ui.theme.accent2
import com.raldatro.mrproxy.ui.theme.bgCardHi
import com.raldatro.mrproxy.ui.theme.bgDeep
import com.raldatro.mrproxy.ui.theme.danger
import com.raldatro.mrproxy.ui.theme.stroke
import com.raldatro.mrproxy.ui.theme.textMain
import com.raldatro.mrproxy.ui.theme.textSub
import com.raldatro.mrproxy.ui.theme.warn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// =====================================================================
// 独立页面：公告 / 版本更新 / 兑换码
// 统一采用：顶部“返回 + 标题”、毛玻璃大卡片
// =====================================================================
fun noticeLevelColor(level: String): Color = when (level) {
    "success" -> accent
    "warn" -> warn
    "danger" -> danger
    else -> accent2
}

/**
 * Any level other than the three matched strings, including an empty or unknown one, gets the
 * default label, which pairs with the accent2 default colour in noticeLevelColor.
 */
fun noticeLevelLabel(level: String): String = when (level) {
    "success" -> "通知"
    "warn" -> "提醒"
    "danger" -> "重要"
    else -> "公告"
}

/**
 * The timestamp is read as seconds since the epoch and multiplied by 1000 for Date, so 90 becomes
 * 90000 ms. Zero or negative values give an empty string, which leaves the date slot blank. A new
 * formatter is built on each call and formats in the device's default time zone.
 */
private fun fmtDate(ts: Long): String {
    if (ts <= 0) return ""
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(ts * 1000))
}

/** 页面公共头部：返回按钮 + 标题(可选副标题) */
@Composable
fun ScreenHeader(title: String, subtitle: String? = null, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The source is remembered per header instance, and indication = null turns off the press
        // ripple on the back pill.
        val backInteraction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .clip(RoundedCornerShape(30.dp))
                .background(bgCardHi)
                .border(1.dp, stroke, RoundedCornerShape(30.dp))
                .clickable(interactionSource = backInteraction, indication = null, onClick = onBack)
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) { Text("返回", color = textSub, fontSize = 12.sp) }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = textMain, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // The subtitle line is left out when it is null, empty or only whitespace, so the
            // title then stands alone beside the back button.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = textSub, fontSize = 11.sp)
        }
    }
}

/** 公告中心：列表卡片 + 点开看全文 */
@Composable
fun NoticesScreen(
    notices: List<AppNotice>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    // Holds the id of the one expanded notice, or null when all are collapsed. Opening a second
    // notice replaces the first, so at most one id is open. If a refresh drops that id from the
    // list, nothing matches and every card shows collapsed. Notices sharing an id would expand
    // together.
    var expanded by remember { mutableStateOf<Long?>(null) }
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF070C15), bgDeep))),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(36.dp))
            // The count is the list size. Cards are drawn in the order given, and this function
            // does no sorting of pinned items.
            ScreenHeader("公告", "共 ${notices.size} 条 · 置顶优先", onBack)
            Spacer(Modifier.height(18.dp))

            val refreshInteraction = remember { MutableInteractionSource() }
            // Tapping calls onRefresh whether or not loading is true. Only the label changes while
            // a refresh runs.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(1.dp, stroke, RoundedCornerShape(14.dp))
                    .clickable(interactionSource = refreshInteraction, indication = null, onClick = onRefresh),
                contentAlignment = Alignment.Center
            ) { Text(if (loading) "刷新中…" else "刷新公告", color = accent2, fontSize = 13.sp) }

            // An error is shown above the list rather than in its place, so notices loaded earlier
            // stay visible beside the error.
            if (error != null) {
                Spacer(Modifier.height(14.dp)); Text(error, color = danger, fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))

            // An empty list shows a loading text while a fetch is running and an "empty" text
            // otherwise.
            if (notices.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(vertical = 46.dp), contentAlignment = Alignment.Center) {
                    Text(if (loading) "加载中…" else "暂无公告", color = textSub, fontSize = 13.sp)
                }
            } else {
                // Each notice is one card followed by a spacer. isOpen is computed per card from
                // the shared expanded id.
                notices.forEach { n ->
                    val isOpen = expanded == n.id
                    GlassCard(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(7.dp).clip(CircleShape).background(noticeLevelColor(n.level)))
                            Spacer(Modifier.width(8.dp))
                            Text(noticeLevelLabel(n.level), color = noticeLevelColor(n.level), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                            // The pinned badge uses the level colour at 16% alpha as its
                            // background, so it follows the notice's level.
                            if (n.pinned) {
                                Spacer(Modifier.width(8.dp))
                                Box(
                                    Modifier
                                        .clip(RoundedCornerShape(20.dp))
                                        .background(noticeLevelColor(n.level).copy(alpha = 0.16f))
                                        .padding(horizontal = 7.dp, vertical = 2.dp)
                                ) { Text("置顶", color = noticeLevelColor(n.level), fontSize = 10.sp) }
                            }
                            // The weighted spacer takes the leftover width, which pushes the date
                            // to the right edge of the row.
                            Spacer(Modifier.weight(1f))
                            Text(fmtDate(n.createdAt), color = textSub.copy(alpha = 0.8f), fontSize = 10.sp)
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(n.title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        val contentInteraction = remember { MutableInteractionSource() }
                        // Collapsed text is clamped to three lines. Tapping the text toggles it:
                        // an open card closes to null, and a closed one becomes the only expanded
                        // id.
                        Text(
                            n.content,
                            color = textSub,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                            maxLines = if (isOpen) Int.MAX_VALUE else 3,
                            modifier = Modifier.clickable(interactionSource = contentInteraction, indication = null) { expanded = if (isOpen) null else n.id }
                        )
                        // The threshold counts characters and is separate from the three-line
                        // clamp. Text of 60 characters or fewer that still wraps past three lines
                        // can then be expanded only by tapping the text itself.
                        if (n.content.length > 60) {
                            Spacer(Modifier.height(8.dp))
                            val toggleInteraction = remember { MutableInteractionSource() }
                            Text(if (isOpen) "收起" else "展开全文", color = accent, fontSize = 11.sp,
                                modifier = Modifier.clickable(interactionSource = toggleInteraction, indication = null) { expanded = if (isOpen) null else n.id })
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/** 公告弹窗 */
@Composable
fun NoticeDialog(notice: AppNotice, onDismiss: () -> Unit) {
    val lvColor = noticeLevelColor(notice.level)
    // Tapping outside the dialog and pressing the button both call onDismiss. The dialog has no
    // visibility state of its own, so the caller has to stop composing it to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("我知道了", color = accent) }
        },
        title = {
            Column {
                Text(noticeLevelLabel(notice.level), color = lvColor, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text(notice.title, color = textMain, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        },
        text = {
            Column(Modifier.height(260.dp).verticalScroll(rememberScrollState())) {
                // The body sits in a fixed 260 dp column that scrolls, so long content scrolls
                // inside the dialog and does not stretch it.
                Text(notice.content, color = textSub, fontSize = 13.sp, lineHeight = 20.sp)
            }
        },
        containerColor = Color(0xFF0F1828)
    )
}

/** 版本更新：当前版本 / 最新版本 / 更新说明 + 操作按钮 */
@Composable
fun UpdateScreen(
    currentVersion: String,
    info: VersionInfo?,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onDownload: (String) -> Unit
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF070C15), bgDeep))),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(36.dp))
            ScreenHeader("版本更新", "当前版本 $currentVersion", onBack)
            Spacer(Modifier.height(22.dp))

            GlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        Text("当前版本", color = textSub, fontSize = 11.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(currentVersion, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("最新版本", color = textSub, fontSize = 11.sp)
                        Spacer(Modifier.height(6.dp))
                        // Loading is checked first, so a version name from an earlier check is
                        // hidden while a new one runs. A missing result and a blank version name
                        // both show a dash. The name turns accent-coloured only when hasUpdate is
                        // true.
                        Text(
                            when {
                                loading -> "检查中…"
                                info == null -> "-"
                                info.versionName.isBlank() -> "-"
                                else -> info.versionName
                            },
                            color = if (info?.hasUpdate == true) accent else textMain,
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                // Exactly one branch is shown, in this priority: error, loading, not yet checked,
                // up to date, update details. When an error and an earlier result both exist, only
                // the error text appears, but the button below still acts on that result.
                if (error != null) { Text(error, color = danger, fontSize = 12.sp) }
                else if (loading) { Text("正在向服务器查询最新版本…", color = textSub, fontSize = 12.sp) }
                else if (info == null) { Text("尚未检查", color = textSub, fontSize = 12.sp) }
                else if (!info.hasUpdate) { Text("已是最新版本", color = accent, fontSize = 13.sp) }
                else {
                    // A forced update only adds this badge here. The button and the back action
                    // behave the same as for a normal update.
                    if (info.force) {
                        Box(
                            Modifier.clip(RoundedCornerShape(20.dp)).background(danger.copy(alpha = 0.16f)).padding(horizontal = 10.dp, vertical = 4.dp)
                        ) { Text("强制更新", color = danger, fontSize = 10.sp, fontWeight = FontWeight.Medium) }
                        Spacer(Modifier.height(10.dp))
                    }
                    Text(
                        if (info.changelog.isBlank()) "本次更新暂无说明" else info.changelog,
                        color = textSub, fontSize = 12.sp, lineHeight = 19.sp
                    )
                }
                Spacer(Modifier.height(18.dp))
                // The label follows the same hasUpdate test as onClick below, so the wording
                // matches the action taken.
                val label = when {
                    info?.hasUpdate == true -> "下载并安装"
                    else -> "重新检查"
                }
                // The button is disabled while loading. With an available update it passes
                // info.downloadUrl to onDownload as given. In every other case, including after an
                // error, it calls onRetry.
                GradientButton(
                    text = label,
                    enabled = !loading,
                    loading = loading,
                    onClick = {
                        if (info != null && info.hasUpdate) onDownload(info.downloadUrl)
                        else onRetry()
                    }
                )
            }

            Spacer(Modifier.height(18.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                // A static note under the main card, shown whatever the check result.
                Text("下载后将自动拉起安装器；首次升级需在【设置】中允许安装未知应用。", color = textSub, fontSize = 11.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/** 兑换码页面 */
@Composable
fun RedeemScreen(
    enabled: Boolean,
    loading: Boolean,
    message: String?,
    messageIsError: Boolean,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // The code is held with remember, not rememberSaveable, so it is lost when the screen leaves
    // composition.
    var code by remember { mutableStateOf("") }
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF070C15), bgDeep))),
        contentAlignment = Alignment.TopStart
    ) {
        // imePadding comes before the horizontal padding and adds bottom space for the soft
        // keyboard, so the form can scroll above it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(36.dp))
            ScreenHeader("兑换码", "输入卡密兑换时长 / 流量 / 会员", onBack)
            Spacer(Modifier.height(22.dp))

            GlassCard(Modifier.fillMaxWidth()) {
                SectionTitle("兑换码")
                Spacer(Modifier.height(12.dp))
                // Each edit is trimmed and upper-cased before it is stored. Typing " mr-ab" stores
                // "MR-AB", so spaces at either end cannot be kept, while inner spaces stay.
                LabeledField("卡密", code, "例如 MR-XXXX-XXXX-XXXX") { code = it.trim().uppercase() }
                Spacer(Modifier.height(16.dp))
                // Submitting needs both the feature switch and a non-blank code. loading only
                // shows the busy state on the button.
                GradientButton(
                    text = "立即兑换",
                    enabled = enabled && code.isNotBlank(),
                    loading = loading,
                    onClick = { onSubmit(code.trim()) }
                )
                // The notice that redemption has been turned off appears only when enabled is
                // false, which also keeps the button disabled.
                if (!enabled) {
                    Spacer(Modifier.height(10.dp))
                    Text("管理员已关闭兑换功能", color = textSub, fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                }
                // One message slot serves both outcomes. messageIsError picks the danger colour
                // for failures and the accent colour for success.
                if (message != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        message,
                        color = if (messageIsError) danger else accent,
                        fontSize = 12.sp,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            // Static guidance text, shown below the form regardless of the result.
            GlassCard(Modifier.fillMaxWidth()) {
                Text(
                    "今日限额根据管理员当前配置生效；单次会员时效 / 流量加购策略以兑换成功提示为准。",
                    color = textSub, fontSize = 11.sp, lineHeight = 18.sp
                )
            }
            Spacer(Modifier.height(40.dp))
        }
    }
}
