/*
 * Renders the account and security page as one scrollable column of cards: a read-only identity
 * card, a nickname editor, a password form and a fixed notice. All edits live in local Compose
 * state. The screen only checks input and passes the values up through onRenameNickname and
 * onChangePassword. Results come back from the caller as nickMessage and message, with their error
 * flags. In each card a local validation error takes precedence over the caller's message. Editing
 * a field clears that local error, so the caller's message can appear again.
 */
package com.raldatro.mrproxy.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.imePadding
import com.raldatro.mrproxy.data.UserProfile
import com.raldatro.mrproxy.ui.theme.BgDeep
import com.raldatro.mrproxy.ui.theme.TextMain
import com.raldatro.mrproxy.ui.theme.TextSub
import com.raldatro.mrproxy.ui.theme.Accent
import com.raldatro.mrproxy.ui.theme.Danger

/** 账号与安全页(昵称与密码修改) */
@Composable
fun AccountScreen(
    profile: UserProfile?,
    nickMessage: String? = null,
    nickMessageIsError: Boolean = false,
    message: String? = null,
    messageIsError: Boolean = false,
    onBack: () -> Unit = {},
    onRenameNickname: (String) -> Unit = {},
    onChangePassword: (oldPassword: String, newPassword: String) -> Unit,
) {
    // account is empty when profile is null or has no username, and the identity card then shows
    // the "not synced" hint instead of the login account.
    val account = profile?.username.orEmpty()
    val displayName = profile?.displayName ?: "未登录"
    // 昵称本地输入草稿;从接口拿到新昵称时自动回填一次
    var nickInput by remember(profile?.nickname, account) { mutableStateOf(profile?.nickname.orEmpty()) }
    // Plain remember with no keys, so a nickname error survives recompositions and profile changes
    // until an edit or a successful click clears it.
    var nickError by remember { mutableStateOf<String?>(null) }
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }
    // Holds only client-side password errors, never the caller's result, so the colour logic below
    // can tell the two apart.
    var localError by remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(Color(0xFF070C15), BgDeep))
        ),
    ) {
        // imePadding inside the scrolling column shrinks the content by the keyboard inset, so
        // lower fields can still be scrolled into view while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(36.dp))
            ScreenHeader(
                title = "账号与安全",
                subtitle = "昵称与登录密码都在这里修改",
                onBack = onBack,
            )

            Spacer(Modifier.height(22.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                Column {
                    Text(displayName, color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (account.isBlank()) "账号信息未同步，返回用户页点击刷新" else "登录账号 $account（不可修改）",
                        color = TextSub,
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                Column {
                    SectionTitle("修改昵称")
                    Spacer(Modifier.height(14.dp))
                    // Any edit that would make the raw text longer than 20 characters is dropped
                    // whole rather than truncated. Pasting 25 characters leaves the field
                    // unchanged. Each accepted edit clears nickError.
                    LabeledField(
                        label = "昵称",
                        value = nickInput,
                        placeholder = "1-20 个字符，可中文",
                        isPassword = false,
                        onValueChange = { if (it.length <= 20) { nickInput = it; nickError = null } },
                    )
                    Spacer(Modifier.height(8.dp))
                    Text("昵称仅用于展示，登录账号不变", color = TextSub, fontSize = 11.sp)
                    Spacer(Modifier.height(16.dp))
                    // Compares trimmed text with the stored nickname. With a stored "Ann" and
                    // input "Ann ", both trim to "Ann", so the button stays disabled. Blank input
                    // also disables it.
                    val canSave = nickInput.trim().isNotEmpty() && nickInput.trim() != profile?.nickname.orEmpty()
                    GradientButton(
                        text = "保存昵称",
                        enabled = canSave,
                        onClick = {
                            val n = nickInput.trim()
                            nickError = when {
                                // Rules are checked in order and the first match wins. The
                                // callback fires only when every rule passes, and it receives the
                                // trimmed value, not the raw input.
                                n.isEmpty() -> "昵称不能为空"
                                n.length > 20 -> "昵称最多 20 个字符"
                                // Rejects angle brackets, both quote marks, backtick, backslash
                                // and any character below 0x20, which covers ASCII control
                                // characters such as tab and newline.
                                n.any { it in "<>\"'`\\" || it.code < 0x20 } -> "昵称包含不支持的字符"
                                else -> null
                            }
                            if (nickError == null) onRenameNickname(n)
                        },
                    )
                    (nickError ?: nickMessage)?.let {
                        // A local nickError is always shown in Danger. Otherwise the caller's
                        // nickMessage is shown in Danger or Accent depending on
                        // nickMessageIsError.
                        Spacer(Modifier.height(10.dp))
                        Text(
                            it,
                            color = if (nickError != null || nickMessageIsError) Danger else Accent,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            GlassCard(Modifier.fillMaxWidth()) {
                Column {
                    SectionTitle("修改密码")
                    Spacer(Modifier.height(14.dp))
                    LabeledField("当前密码", oldPwd, "请输入当前密码", isPassword = true) { oldPwd = it; localError = null }
                    Spacer(Modifier.height(12.dp))
                    LabeledField("新密码", newPwd, "至少 6 位", isPassword = true) { newPwd = it; localError = null }
                    Spacer(Modifier.height(12.dp))
                    LabeledField("确认新密码", confirmPwd, "再次输入新密码", isPassword = true) { confirmPwd = it; localError = null }
                    Spacer(Modifier.height(16.dp))
                    // The confirmation field does not gate the button, so a mismatch is only
                    // reported on click.
                    val canChange = oldPwd.isNotBlank() && newPwd.isNotBlank()
                    GradientButton(
                        text = "保存新密码",
                        enabled = canChange,
                        onClick = {
                            localError = when {
                                // Only the first failing rule is reported. A new password "abc"
                                // with a different confirmation shows just the length error.
                                newPwd.length < 6 -> "新密码至少 6 位"
                                newPwd != confirmPwd -> "两次输入的新密码不一致"
                                // Checked last, so identical old and new passwords are flagged
                                // only after length and confirmation pass.
                                newPwd == oldPwd -> "新密码不能与当前密码相同"
                                else -> null
                            }
                            if (localError == null) {
                                // All three fields are cleared as soon as the values are handed
                                // off, before any result arrives. If the caller reports a failure
                                // through message, the user must retype everything.
                                onChangePassword(oldPwd, newPwd)
                                oldPwd = ""; newPwd = ""; confirmPwd = ""
                            }
                        },
                    )
                    (localError ?: message)?.let {
                        // Same precedence as the nickname card: localError is shown in Danger,
                        // otherwise message is coloured by messageIsError.
                        Spacer(Modifier.height(10.dp))
                        Text(
                            it,
                            color = if (localError != null || messageIsError) Danger else Accent,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            // Static explanatory text with no state or callbacks.
            GlassCard(Modifier.fillMaxWidth()) {
                Text(
                    "WP 会用账号 ID 在云通知内容中做互相引用；" +
                        "但推送凭证绑定匿名 Installation，退出登录或换号只切断邮件身份与 token 的绑定，" +
                        "同设备上仍可能发出含引用的通知。如需日常关闭通知，请在“软件设置”中停用本机通知。",
                    color = TextSub,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
            // Bottom gap so the last card does not sit flush against the screen edge when scrolled
            // to the end.
            Spacer(Modifier.height(40.dp))
        }
    }
}
