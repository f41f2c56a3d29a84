/*
 * Starts a VPN session in two steps. First, appRootPassGate runs with the server-status, profile
 * and stage states. Then Android's VPN consent check runs. ProxyManager is moved to connecting
 * only once the gate passes.
 */
package com.raldatro.mrproxy

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.core.ProxyManager
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.UserProfile

// Checks the gate, then asks for VPN permission if needed or starts the service directly.
internal class AppRootStartVpn(
    private val context: Context,
    private val vpnPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val api: Api,
    private val store: AuthStore,
    private val serverChecking: MutableState<Boolean>,
    private val serverOnline: MutableState<Boolean>,
    private val serverMessage: MutableState<String?>,
    private val profile: MutableState<UserProfile?>,
    private val stage: MutableState<Stage>
) {
    suspend operator fun invoke() {
        val blockReason = appRootPassGate(api, store, serverChecking, serverOnline, serverMessage, profile, stage)
        // A non-null result from the gate means the start is refused. The reason is recorded as an
        // error and logged, and nothing further runs.
        if (blockReason != null) { ProxyManager.markError(blockReason); ProxyManager.log(blockReason); return }
        ProxyManager.markConnecting()
        // VpnService.prepare returns an Intent while user consent is still missing and null once
        // it is granted. Only the null case starts the service within this call.
        val intent = VpnService.prepare(context)
        if (intent != null) vpnPermission.launch(intent) else startVpnService(context, store)
    }
}
