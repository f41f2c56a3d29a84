/*
 * Draws a sign-in and sign-up screen in Jetpack Compose: a canvas logo, username and password
 * fields, optional confirm and invite fields, a submit button, a mode toggle and a dialog for
 * editing the server address. AuthScreen keeps the typed text in local remembered state and hands
 * it out only through onSubmit. The caller supplies the mode, the loading flag, the error text and
 * the server text, and it applies mode switches and server changes. Optional AppSettings decide
 * whether sign-up is open, whether an invite is required and which perks are shown. Without
 * settings, sign-up counts as open, no invite is needed and no perks appear.
 */
package com.raldatro.mrproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.data.AppSettings
import com.raldatro.mrproxy.ui.theme.accent
import com.raldatro.mrproxy.ui.theme.accent2
import com.raldatro.mrproxy.ui.theme.bgDeep
import com.raldatro.mrproxy.ui.theme.danger
import com.raldatro.mrproxy.ui.theme.textMain
import com.raldatro.mrproxy.ui.theme.textSub

/** 几何徽标：轨道弧 + 渐变竖块 */
@Composable
fun BrandMark(size: Int = 74) {
    Canvas(modifier = Modifier.size(size.dp)) {
        // Inside the Canvas, this.size is the draw area, because the size parameter shadows it.
        // Every shape scales from its smaller side s.
        val s = this.size.minDimension
        // The arc starts at -60° and sweeps 300°. Angles run clockwise from three o'clock, so the
        // 60° gap sits centred at the top, between 240° and 300°. The stroke is 9% of s thick,
        // with rounded ends.
        drawArc(
            brush = Brush.sweepGradient(listOf(accent, accent2, accent)),
            startAngle = -60f, sweepAngle = 300f, useCenter = false,
            style = Stroke(width = s * 0.09f, cap = StrokeCap.Round),
        )
        // A radial glow covers 34% of s around the centre. It fades from translucent accent to
        // transparent, behind the block.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(accent.copy(alpha = 0.32f), Color.Transparent)
            ),
            radius = s * 0.34f
        )
        // The block is centred and 1.25 times taller than wide. For s = 100 px: w = 30, h = 37.5,
        // topLeft = (35, 31.25) and the corner radius is 6.6.
        val w = s * 0.30f
        val h = w * 1.25f
        drawRoundRect(
            brush = Brush.linearGradient(listOf(accent, accent2)),
            topLeft = Offset((s - w) / 2f, (s - h) / 2f),
            size = Size(w, h),
            cornerRadius = CornerRadius(w * 0.22f, w * 0.22f)
        )
    }
}

/**
 * Works in two modes through isRegister. Register mode adds the confirm field, the optional invite
 * field and the perk badge. The screen only validates input locally and reports it through
 * onSubmit.
 */
@Composable
fun AuthScreen(
    isRegister: Boolean,
    loading: Boolean,
    error: String?,
    serverText: String,
    settings: AppSettings? = null,
    onToggleMode: () -> Unit,
    onBack: () -> Unit,
    onServerChange: (String) -> Unit,
    onSubmit: (username: String, password: String, invite: String) -> Unit
) {
    // Plain remember keeps these values across recompositions and across a login/register toggle,
    // because it is not keyed to isRegister. It does not keep them across activity recreation.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    var showServer by remember { mutableStateOf(false) }
    // Seeded once from serverText. A later serverText is not picked up here, which is why the
    // click handler that opens the dialog copies it again.
    var serverDraft by remember { mutableStateOf(serverText) }

    // When settings is null, sign-up is open and no invite is needed.
    val registerOpen = settings?.registerEnabled ?: true
    val inviteRequired = settings?.inviteRequired ?: false

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF080E18), bgDeep))),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(74.dp))
            // 左上角品牌标识
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) { BrandMark(70) }
            Spacer(Modifier.height(22.dp))
            Text(
                if (isRegister) "创建账号" else "欢迎回来",
                color = textMain, fontSize = 30.sp, fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (isRegister) "注册后即可连接 MR 高速节点" else "登录以连接你的专属代理节点",
                color = textSub, fontSize = 13.sp
            )

            // 注册福利徽章（顶部）
            if (isRegister) {
                // Example: defaultDays 7 and defaultLimitGb 50 give "注册即赠 7 天 · 50 GB 流量". With
                // days 0 only the GB part appears, with no separator. With both at 0 the string
                // stays empty and the badge is hidden.
                val perks = buildString {
                    val days = settings?.defaultDays ?: 0
                    if (days > 0) append("注册即赠 $days 天")
                    val gb = settings?.defaultLimitGb ?: 0
                    if (gb > 0) { if (isNotEmpty()) append(" · "); append("$gb GB 流量") }
                }
                if (perks.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Box(
                        modifier = Modifier
                            .background(Color(0xFF102A26), RoundedCornerShape(20.dp))
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            perks,
                            color = accent, fontSize = 11.sp, fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            Spacer(Modifier.height(34.dp))

            GlassCard(Modifier.fillMaxWidth()) {
                // Each edit is trimmed, so spaces cannot be entered at all. Only the 3-character
                // minimum from the placeholder is checked, at the submit gate.
                LabeledField(
                    label = "用户名",
                    value = username,
                    placeholder = "3-20 位字母或数字",
                    onValueChange = { username = it.trim() }
                )
                Spacer(Modifier.height(16.dp))
                LabeledField(
                    label = "密码",
                    value = password,
                    placeholder = "至少 6 位",
                    isPassword = true,
                    keyboardType = KeyboardType.Password,
                    onValueChange = { password = it }
                )
                if (isRegister) {
                    Spacer(Modifier.height(16.dp))
                    LabeledField(
                        label = "确认密码",
                        value = confirm,
                        placeholder = "再次输入密码",
                        isPassword = true,
                        keyboardType = KeyboardType.Password,
                        onValueChange = { confirm = it }
                    )
                    // The warning waits until a password exists. A typed password with an empty
                    // confirm field already counts as a mismatch.
                    if (password.isNotEmpty() && password != confirm) {
                        Spacer(Modifier.height(10.dp))
                        Text("两次输入的密码不一致", color = danger, fontSize = 12.sp)
                    }
                    // 邀请码（服务器开启邀请制时显示）
                    if (inviteRequired) {
                        Spacer(Modifier.height(16.dp))
                        LabeledField(
                            label = "邀请码",
                            value = invite,
                            placeholder = "必填，请向管理员获取",
                            onValueChange = { invite = it.trim() }
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "本站已开启邀请制注册，邀请码由管理员发放",
                            color = textSub.copy(alpha = 0.85f), fontSize = 11.sp
                        )
                    }
                }
            }

            // The error text comes from the caller and shows under the form in both modes.
            if (error != null) {
                Spacer(Modifier.height(14.dp))
                Text(error, color = danger, fontSize = 13.sp)
            }

            Spacer(Modifier.height(26.dp))

            // canSubmit is false only in register mode while sign-up is closed. Example: register
            // mode, invite required, all else filled but invite blank, gives valid = false. Login
            // mode ignores confirm and invite.
            val canSubmit = !isRegister || registerOpen
            val valid = canSubmit && username.length >= 3 && password.length >= 6 &&
                    (!isRegister || password == confirm) &&
                    (!isRegister || !inviteRequired || invite.isNotBlank())

            // Login always sends an empty invite, so any invite text left over from register mode
            // is not sent.
            GradientButton(
                text = if (isRegister) "注册并登录" else "登录",
                enabled = valid,
                loading = loading,
                onClick = {
                    if (isRegister) onSubmit(username, password, invite) else onSubmit(username, password, "")
                }
            )

            Spacer(Modifier.height(18.dp))
            // With sign-up closed, login mode swaps the toggle for a notice, so register mode
            // cannot be reached from here. Register mode still shows the toggle, so the user can
            // go back to login.
            if (!isRegister && !registerOpen) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text("注册通道已关闭，请联系管理员开通", color = textSub, fontSize = 12.sp)
                }
            } else {
                // indication = null removes the press ripple. The whole row is the tap target for
                // onToggleMode.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onToggleMode() },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        if (isRegister) "已有账号？" else "还没有账号？",
                        color = textSub, fontSize = 13.sp
                    )
                    Text(
                        if (isRegister) " 直接登录" else " 立即注册",
                        color = accent, fontSize = 13.sp, fontWeight = FontWeight.Medium
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // The draft is reset to the current server text on every open, so an edit that
                    // was cancelled earlier does not reappear.
                    serverDraft = serverText
                    showServer = true
                },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    "服务器：$serverText",
                    color = textSub.copy(alpha = 0.7f), fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(40.dp))
        }

        // Confirm passes the trimmed draft to onServerChange without checking it further. Cancel,
        // or dismissing by tapping outside, only closes the dialog and drops the draft.
        if (showServer) {
            AlertDialog(
                onDismissRequest = { showServer = false },
                confirmButton = {
                    TextButton(onClick = {
                        onServerChange(serverDraft.trim()); showServer = false
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { showServer = false }) { Text("取消") } },
                title = { Text("服务器") },
                text = {
                    OutlinedTextField(
                        value = serverDraft,
                        onValueChange = { serverDraft = it },
                        label = { Text("服务器地址") },
                        singleLine = true
                    )
                },
                containerColor = Color(0xFF131C2E)
            )
        }
    }
}
