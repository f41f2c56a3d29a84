/*
 * Renders a scrollable proxy home screen from a ProxySnapshot plus node and server-check values
 * passed in by the caller, and reports taps only through onToggle and onRefresh. It keeps no state
 * of its own beyond an animation clock and the scroll position. HomeScreen derives three flags
 * (connected, busy, blocked) once per composition, and every section reads them, so labels,
 * colors, the ring drawing and the main button stay consistent. An endless pulse animation drives
 * the ring's halo and spinner. human and duration format byte counts and elapsed seconds, and
 * MetricCell draws each summary tile.
 */
package com.raldatro.mrproxy.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.core.ProxySnapshot
import com.raldatro.mrproxy.core.ProxyStatus
import com.raldatro.mrproxy.ui.theme.accent
import com.raldatro.mrproxy.ui.theme.accent2
import com.raldatro.mrproxy.ui.theme.bgCard
import com.raldatro.mrproxy.ui.theme.bgDeep
import com.raldatro.mrproxy.ui.theme.danger
import com.raldatro.mrproxy.ui.theme.stroke
import com.raldatro.mrproxy.ui.theme.textMain
import com.raldatro.mrproxy.ui.theme.textSub

/**
 * Uses binary steps of 1024 and keeps one decimal below GB and two from GB up, e.g. 1536 gives
 * "1.5 KB" and 500 gives "500 B". Negative input always lands in the bytes branch. String.format
 * here follows the default locale, so the decimal separator can differ by device.
 */
internal fun human(b: Long): String = when {
    b < 1024 -> "$b B"
    b < 1024 * 1024 -> "%.1f KB".format(b / 1024.0)
    b < 1024 * 1024 * 1024 -> "%.1f MB".format(b / (1024.0 * 1024))
    else -> "%.2f GB".format(b / (1024.0 * 1024 * 1024))
}

/**
 * Hours are not wrapped into days, so 3725 gives "1:02:05", 90000 gives "25:00:00" and 125 gives
 * "02:05", since the hour field is dropped when zero.
 */
private fun duration(sec: Long): String {
    val h = sec / 3600; val m = (sec % 3600) / 60; val s = sec % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

@Composable
fun HomeScreen(
    snapshot: ProxySnapshot,
    nodeName: String,
    nodeHost: String,
    nodePort: Int,
    logs: List<String>,
    serverOnline: Boolean = true,
    serverChecking: Boolean = false,
    serverMessage: String? = null,
    onToggle: () -> Unit,
    onRefresh: () -> Unit,
) {
    // Every later branch reads these flags rather than the raw status, so a change in their
    // meaning changes labels, ring and button together.
    val connected = snapshot.status == ProxyStatus.CONNECTED
    val busy = snapshot.status == ProxyStatus.CONNECTING || snapshot.status == ProxyStatus.DISCONNECTING
    // An active connection is never blocked, so the user can still disconnect while the server
    // check reports offline.
    val blocked = !serverOnline && !connected

    // pulse runs linearly from 0 to 1 every 2600 ms and then jumps back to 0, which gives both the
    // halo a repeating fade and the busy arc one full turn per cycle.
    val infinite = rememberInfiniteTransition(label = "pulse")
    val pulse by infinite.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "p"
    )

    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF070C15), bgDeep)))
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(36.dp))
            // 顶部
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("MR VPN", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    Text("服务", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                }
                // A status pill that calls onRefresh; indication = null removes the press ripple,
                // and the remembered interaction source keeps the same instance across
                // recompositions.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(30.dp)).background(bgCard)
                        .border(1.dp, stroke, RoundedCornerShape(30.dp))
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onRefresh() })
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The dot color checks blocked before connected, so an offline server shows
                    // danger even if a connection state would give accent.
                    Box(
                        Modifier.size(7.dp).clip(CircleShape)
                            .background(
                                when {
                                    blocked -> danger
                                    connected -> accent
                                    else -> textSub
                                }
                            )
                    )
                    // The label checks serverChecking before connected, so while a check runs on a
                    // live connection the text reads as checking but the dot above stays accent.
                    Text(
                        when {
                            blocked -> "  服务器不可用"
                            serverChecking -> "  检测中…"
                            connected -> "  已保护"
                            else -> "  点击刷新"
                        },
                        color = when {
                            blocked -> danger
                            connected -> accent
                            else -> textSub
                        },
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(26.dp))

            // 中心大环
            Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.size(280.dp)) {
                    // Subtracting the 12 dp stroke width keeps the centered 12 dp stroke and its
                    // round caps inside the 280 dp canvas.
                    val r = size.minDimension / 2f - 12.dp.toPx()
                    // 外辉光
                    val haloAlpha = if (connected) 0.26f * (1f - pulse) else 0.1f
                    // The halo radius grows from 0.9r to 1.25r each cycle; when connected its
                    // alpha falls from 0.26 to 0 as it grows (pulse 0.5 gives radius 1.075r, alpha
                    // 0.13), otherwise alpha stays at 0.1 while the radius still pulses.
                    drawCircle(
                        brush = Brush.radialGradient(
                            listOf(accent.copy(alpha = haloAlpha), Color.Transparent),
                            center = center, radius = r * (0.9f + pulse * 0.35f)
                        ),
                        radius = r * (0.9f + pulse * 0.35f), center = center
                    )
                    // 轨道
                    drawCircle(color = stroke, radius = r, center = center, style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round))
                    // Starting and ending on accent makes the gradient colors match where the
                    // sweep wraps around, so the full ring shows no hard seam.
                    val sweep = Brush.sweepGradient(listOf(accent, accent2, accent))
                    // -90° is twelve o'clock; connected draws a full ring, busy a rotating quarter
                    // arc, and any other status, IDLE and ERROR included, a static dim 300° arc.
                    if (connected) {
                        drawArc(sweep, -90f, 360f, false, topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2), style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round))
                    } else if (busy) {
                        // The start angle follows pulse, e.g. pulse 0.25 puts the quarter arc's
                        // start at 0°, three o'clock.
                        val start = -90f + pulse * 360f
                        drawArc(sweep, start, 90f, false, topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2), style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round))
                    } else {
                        drawArc(accent.copy(alpha = 0.35f), -90f, 300f, false, topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2), style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round))
                    }
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // This when has no else branch, so any new ProxyStatus value needs a branch
                    // here before it compiles.
                    Text(
                        when (snapshot.status) {
                            ProxyStatus.IDLE -> "未连接"
                            ProxyStatus.CONNECTING -> "连接中"
                            ProxyStatus.CONNECTED -> "已连接"
                            ProxyStatus.DISCONNECTING -> "断开中"
                            ProxyStatus.ERROR -> "连接异常"
                        },
                        color = if (snapshot.status == ProxyStatus.CONNECTED) textMain
                        else if (snapshot.status == ProxyStatus.ERROR) danger else textSub,
                        fontSize = 26.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(6.dp))
                    // Time since snapshot.connectedAt, in whole seconds, is computed during composition.
                    // Pulse is read only inside the Canvas draw lambda, so it does not recompose
                    // this text. The clock therefore advances only when HomeScreen recomposes, for
                    // example on a new snapshot.
                    Text(
                        if (connected) duration((System.currentTimeMillis() - snapshot.connectedAt) / 1000) else "点击下方按钮开始",
                        color = textSub, fontSize = 13.sp
                    )
                    // Speeds only appear while connected; each value goes through human and gets
                    // "/s" appended.
                    if (connected) {
                        Spacer(Modifier.height(14.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                            Text("↓ ${human(snapshot.rxSpeed)}/s", color = accent, fontSize = 12.sp)
                            Text("↑ ${human(snapshot.txSpeed)}/s", color = accent2, fontSize = 12.sp)
                        }
                    }
                }
            }

            // 信息卡
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The weights 1.2, 0.9 and 1 split the row width in that proportion, giving the
                // node tile the most room for its name and host:port line.
                MetricCell("节点", nodeName, modifier = Modifier.weight(1.2f), sub = "$nodeHost:$nodePort")
                // A negative latency, such as -1, shows a dash instead of a number.
                MetricCell("延迟", if (snapshot.latencyMs >= 0) "${snapshot.latencyMs} ms" else "—", modifier = Modifier.weight(0.9f))
                // Session traffic is the sum of received and sent bytes, formatted once as a
                // single value.
                MetricCell("会话流量", human(snapshot.rxBytes + snapshot.txBytes), modifier = Modifier.weight(1f))
            }

            if (blocked) {
                Spacer(Modifier.height(12.dp))
                // A caller-supplied serverMessage replaces the default offline text when not null.
                Text(
                    serverMessage ?: "无法连接服务器，暂时无法使用，请检查网络后重试",
                    modifier = Modifier.fillMaxWidth(),
                    color = danger, fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }

            // 开关按钮
            GradientButton(
                text = when {
                    // Label precedence matches the enabled rule below: blocked wins first, and
                    // IDLE and ERROR both fall through to the connect label.
                    blocked -> "服务器不可用"
                    snapshot.status == ProxyStatus.CONNECTED -> "断开连接"
                    snapshot.status == ProxyStatus.CONNECTING -> "正在连接…"
                    snapshot.status == ProxyStatus.DISCONNECTING -> "正在断开…"
                    else -> "一键连接"
                },
                onClick = onToggle,
                enabled = !busy && !blocked
            )

            // The error text is shown whenever snapshot.error is set, independent of the status,
            // so it can appear alongside any state.
            snapshot.error?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, modifier = Modifier.fillMaxWidth(), color = danger, fontSize = 12.sp, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(18.dp))

            if (logs.isNotEmpty()) {
                GlassCard(Modifier.fillMaxWidth()) {
                    SectionTitle("运行日志")
                    Spacer(Modifier.height(10.dp))
                    // Shows at most six entries, newest last in the list displayed first; with ten
                    // logs this prints the tenth down to the fifth.
                    logs.takeLast(6).reversed().forEach {
                        Text(it, color = textSub, fontSize = 11.sp, modifier = Modifier.padding(vertical = 2.dp))
                    }
                }
                Spacer(Modifier.height(18.dp))
            }
            // Extends the scroll range by 124 dp past the last item.
            Spacer(Modifier.height(124.dp))
        }
    }
}

/**
 * One summary tile: a label, a bold one-line value and an optional dimmer one-line sub line,
 * inside a rounded bordered card whose width comes from the caller's modifier.
 */
@Composable
private fun MetricCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    sub: String? = null,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bgCard)
            .border(1.dp, stroke, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = textSub, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // maxLines = 1 with the default overflow cuts long values, such as a long node name,
        // rather than wrapping and making tiles uneven in height.
        Text(
            value,
            color = textMain,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
        // The spacer and sub text are skipped when sub is null, so tiles without it are shorter;
        // the row aligns tiles to the top.
        if (sub != null) {
            Spacer(Modifier.height(3.dp))
            Text(
                sub,
                color = textSub.copy(alpha = 0.65f),
                fontSize = 9.sp,
                maxLines = 1
            )
        }
    }
}
