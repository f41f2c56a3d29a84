/*
 * Renders the room screen purely from its parameters: room list, traffic used, room cap, loading
 * and busy flags, and messages. Every change goes back through the callbacks. Local state holds
 * only the create form and which room each dialog targets. Setting renameRoom, pwRoom or
 * deleteRoom opens that dialog, and resetting it to null closes it. The "room created" dialog is
 * driven by the created parameter, so only the caller can close it by clearing created after
 * onCreatedDismiss.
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.raldatro.mrproxy.data.FrpCreated
import com.raldatro.mrproxy.data.FrpRoom
import com.raldatro.mrproxy.ui.theme.accent
import com.raldatro.mrproxy.ui.theme.accent2
import com.raldatro.mrproxy.ui.theme.bgCard
import com.raldatro.mrproxy.ui.theme.bgDeep
import com.raldatro.mrproxy.ui.theme.danger
import com.raldatro.mrproxy.ui.theme.stroke
import com.raldatro.mrproxy.ui.theme.textMain
import com.raldatro.mrproxy.ui.theme.textSub

/**
 * Background shared by every AlertDialog on this screen.
 */
private val DialogBg = Color(0xFF131C2E)

/** 穿透：联机房间列表 + 创建 / 改名 / 改密 / 删除 */
@Composable
fun FrpScreen(
    rooms: List<FrpRoom>, used: Long, maxPerHost: Int, loading: Boolean, error: String?,
    msg: String?, msgError: Boolean, busy: Boolean, created: FrpCreated?,
    onRefresh: () -> Unit, onCreate: (name: String, password: String) -> Unit,
    onRename: (FrpRoom, String) -> Unit, onChangePassword: (FrpRoom, String) -> Unit,
    onDelete: (FrpRoom) -> Unit, onCreatedDismiss: () -> Unit,
) {
    // Both form fields are cleared as soon as onCreate is called, whatever the outcome of the
    // create.
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // 当前打开的对话框对应的房间（null = 未打开）
    var renameRoom by remember { mutableStateOf<FrpRoom?>(null) }
    var pwRoom by remember { mutableStateOf<FrpRoom?>(null) }
    var deleteRoom by remember { mutableStateOf<FrpRoom?>(null) }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF070C15), bgDeep)))) {
        // imePadding keeps the form above the soft keyboard while the column scrolls.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(36.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("MR VPN", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    Text("穿透", color = textMain, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                }
                // The pill only changes its label while loading; it stays clickable, so onRefresh
                // can fire again mid-refresh.
                Pill(if (loading) "刷新中…" else "刷新", onRefresh)
            }
            Spacer(Modifier.height(14.dp))
            // Shows the current room count against maxPerHost, plus total traffic formatted by
            // human().
            Text("房间 ${rooms.size} / $maxPerHost · 已用流量 ${human(used)}", color = textSub, fontSize = 12.sp)
            if (error != null) {
                Spacer(Modifier.height(8.dp)); Text(error, color = danger, fontSize = 12.sp)
            }
            if (msg != null) {
                Spacer(Modifier.height(8.dp)); Text(msg, color = if (msgError) danger else accent, fontSize = 12.sp)
            }

            Spacer(Modifier.height(16.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                SectionTitle("新建房间")
                Spacer(Modifier.height(12.dp))
                LabeledField("房间名称", name, "") { name = it }
                Spacer(Modifier.height(12.dp))
                LabeledField("房间密码", password, "", isPassword = true) { password = it }
                Spacer(Modifier.height(16.dp))
                // Requires a non-blank name and password and no running operation. The name is
                // trimmed but the password is passed exactly as typed.
                GradientButton(
                    text = "创建房间",
                    enabled = name.isNotBlank() && password.isNotBlank() && !busy,
                    loading = busy,
                    onClick = { onCreate(name.trim(), password); name = ""; password = "" }
                )
            }

            Spacer(Modifier.height(18.dp))
            // With an empty list it shows a spinner while loading, otherwise an empty-state text.
            if (rooms.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(vertical = 36.dp), contentAlignment = Alignment.Center) {
                    if (loading) CircularProgressIndicator(color = accent, modifier = Modifier.size(28.dp), strokeWidth = 2.5.dp)
                    else Text("暂无房间", color = textSub, fontSize = 13.sp)
                }
            }
            // Each card's three actions store that room in the matching dialog state, which opens
            // the dialog below.
            rooms.forEach { room ->
                RoomCard(room, busy, { renameRoom = room }, { pwRoom = room }, { deleteRoom = room })
                Spacer(Modifier.height(12.dp))
            }
            // Extra space after the last card keeps it scrollable clear of the bottom edge.
            Spacer(Modifier.height(124.dp))
        }
    }

    // The state is keyed on room.id, so opening the dialog for another room seeds it with that
    // room's name. Confirm sends the trimmed name only if it is not blank. The dialog then closes
    // without waiting for the result.
    renameRoom?.let { room ->
        var v by remember(room.id) { mutableStateOf(room.name) }
        InputDialog("修改房间名称", "新名称", v, { v = it }, false, v.isNotBlank(),
            onConfirm = { if (v.isNotBlank()) onRename(room, v.trim()); renameRoom = null },
            onDismiss = { renameRoom = null })
    }
    // Starts empty for each room; the new password is sent untrimmed.
    pwRoom?.let { room ->
        var v by remember(room.id) { mutableStateOf("") }
        InputDialog("修改房间密码", "新密码", v, { v = it }, true, v.isNotBlank(),
            onConfirm = { onChangePassword(room, v); pwRoom = null },
            onDismiss = { pwRoom = null })
    }
    // Deletion needs this extra confirmation. The dialog closes right after onDelete is called,
    // before any result comes back.
    deleteRoom?.let { room ->
        AlertDialog(
            onDismissRequest = { deleteRoom = null },
            confirmButton = { TextButton(onClick = { onDelete(room); deleteRoom = null }) { Text("删除", color = danger) } },
            dismissButton = { TextButton(onClick = { deleteRoom = null }) { Text("取消", color = textSub) } },
            title = { Text("删除房间") },
            text = { Text("确定删除「${room.name}」？") },
            containerColor = DialogBg, titleContentColor = textMain, textContentColor = textSub
        )
    }
    // Shows the endpoint and the password returned by the create call. Its text tells the user the
    // password will not be shown again after closing.
    if (created != null) {
        AlertDialog(
            onDismissRequest = onCreatedDismiss,
            confirmButton = { TextButton(onClick = onCreatedDismiss) { Text("知道了", color = accent) } },
            title = { Text("房间已创建") },
            text = {
                Column {
                    Text("地址：${created.room.endpoint}", color = textMain, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("密码：${created.password}", color = textMain, fontSize = 14.sp)
                    Spacer(Modifier.height(10.dp))
                    Text("请妥善保存密码，关闭后不再显示", color = textSub, fontSize = 11.sp)
                }
            },
            containerColor = DialogBg, titleContentColor = textMain, textContentColor = textSub
        )
    }
}

/**
 * Capsule-shaped text button; always clickable.
 */
@Composable
internal fun Pill(text: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(30.dp)
    Box(
        Modifier.clip(shape).background(bgCard).border(1.dp, stroke, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) { Text(text, color = accent2, fontSize = 12.sp) }
}

/**
 * The online dot and label switch between the accent colour and a dimmed grey. Blank endpoint or
 * room key show as a dash. All three actions are disabled while busy.
 */
@Composable
private fun RoomCard(room: FrpRoom, busy: Boolean, onRename: () -> Unit, onPassword: () -> Unit, onDelete: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(room.name, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
            Box(Modifier.size(7.dp).clip(CircleShape).background(if (room.online) accent else textSub.copy(alpha = 0.5f)))
            Spacer(Modifier.width(6.dp))
            Text(if (room.online) "在线" else "离线", color = if (room.online) accent else textSub, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        InfoRow("地址", room.endpoint.ifBlank { "—" })
        InfoRow("房间号", room.roomKey.ifBlank { "—" })
        InfoRow("已用流量", human(room.usedBytes))
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
            SmallAction("改名", accent2, busy, onRename)
            SmallAction("改密", accent2, busy, onPassword)
            SmallAction("删除", danger, busy, onDelete)
        }
    }
}

/**
 * The fixed 64 dp label column lines up the values of all rows.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = textSub, fontSize = 12.sp, modifier = Modifier.width(64.dp))
        Text(value, color = textMain, fontSize = 12.sp)
    }
}

/**
 * While busy the colour drops to 40 % alpha and clicks are disabled.
 */
@Composable
private fun SmallAction(text: String, color: Color, busy: Boolean, onClick: () -> Unit) {
    Text(
        text, color = if (busy) color.copy(alpha = 0.4f) else color, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 4.dp)
    )
}

/**
 * The caller owns the text state and decides canConfirm. The confirm label turns grey when
 * confirming is not allowed.
 */
@Composable
private fun InputDialog(
    title: String, label: String, value: String, onValueChange: (String) -> Unit, isPassword: Boolean,
    canConfirm: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = canConfirm) { Text("确定", color = if (canConfirm) accent else textSub) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = textSub) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value, onValueChange = onValueChange, label = { Text(label) }, singleLine = true,
                visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
                colors = darkFieldColors()
            )
        },
        containerColor = DialogBg, titleContentColor = textMain, textContentColor = textSub
    )
}
