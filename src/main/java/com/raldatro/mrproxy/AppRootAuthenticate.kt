/*
 * Runs one login or registration attempt and writes the outcome into shared Compose state: on
 * success the profile, also mirrored into ProxyManager, and the stage; on failure the error text.
 * The loading flag ends false on every path.
 */
package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.UserProfile

// Logs in or registers, then loads notices; a failed notice fetch does not block reaching HOME.
internal class AppRootAuthenticate(
    private val api: Api,
    private val user: String,
    private val pass: String,
    private val invite: String,
    private val isRegister: MutableState<Boolean>,
    private val profile: MutableState<UserProfile?>,
    private val notices: MutableState<List<AppNotice>>,
    private val stage: MutableState<Stage>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // A blank or whitespace-only invite code is sent as null. Login ignores the invite
            // entirely.
            val p = if (isRegister.value) api.register(user, pass, invite.takeIf { it.isNotBlank() }) else api.login(user, pass)
            profile.value = p
            ProxyManager.profile = p
            ProxyManager.log(if (isRegister.value) "注册成功，欢迎 ${p.username}" else "登录成功，欢迎 ${p.username}")
            runCatching { api.notices() }.onSuccess { notices.value = it.notices }
            stage.value = Stage.HOME
        } catch (e: Exception) {
            // If login, register or the log call throws, the stage stays unchanged. If the
            // exception carries no message, a fixed fallback text is used.
            error.value = e.message ?: "操作失败"
        } finally {
            loading.value = false
        }
    }
}
