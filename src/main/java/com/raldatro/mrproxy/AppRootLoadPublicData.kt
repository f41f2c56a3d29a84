package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.AppSettings
import com.raldatro.mrproxy.data.AuthStore

// Loads the public settings and notices shown before login.
internal class AppRootLoadPublicData(
    private val api: Api,
    private val appSettings: MutableState<AppSettings?>,
    private val store: AuthStore,
    private val notices: MutableState<List<AppNotice>>,
    private val popupNotice: MutableState<AppNotice?>
) {
    /**
     * Delegates with the held state; nothing is caught here, so any exception from appRootLoadPublicData
     * reaches the caller.
     */
    suspend operator fun invoke() {
        appRootLoadPublicData(api, appSettings, store, notices, popupNotice)
    }
}
