package com.raldatro.mrproxy

import androidx.compose.runtime.MutableState
import com.raldatro.mrproxy.data.Api
import com.raldatro.mrproxy.data.AppNotice
import com.raldatro.mrproxy.data.AppSettings
import com.raldatro.mrproxy.data.AuthStore
import com.raldatro.mrproxy.data.NoticeBundle
import com.raldatro.mrproxy.data.UserProfile

// Read and write helpers for the app root's observable state, and the suspend loader that
// fetches public settings and notices.
private fun readStage(stageState: MutableState<Stage>): Stage {
    return stageState.value
}

private fun writeStage(stageState: MutableState<Stage>, stage: Stage) {
    stageState.value = stage
}

private fun readIsRegister(isRegisterState: MutableState<Boolean>): Boolean {
    return isRegisterState.value
}

private fun writeIsRegister(isRegisterState: MutableState<Boolean>, value: Boolean) {
    isRegisterState.value = value
}

private fun writeLoading(loadingState: MutableState<Boolean>, value: Boolean) {
    loadingState.value = value
}

private fun readLoading(loadingState: MutableState<Boolean>): Boolean {
    return loadingState.value
}

private fun readError(errorState: MutableState<String?>): String? {
    return errorState.value
}

private fun writeError(errorState: MutableState<String?>, error: String?) {
    errorState.value = error
}

private fun readProfile(profileState: MutableState<UserProfile?>): UserProfile? {
    return profileState.value
}

private fun writeProfile(profileState: MutableState<UserProfile?>, profile: UserProfile?) {
    profileState.value = profile
}

private fun readReportedBytes(reportedBytesState: MutableState<Long>): Long {
    return reportedBytesState.value
}

private fun writeReportedBytes(reportedBytesState: MutableState<Long>, bytes: Long) {
    reportedBytesState.value = bytes
}

private fun readServerOnline(serverOnlineState: MutableState<Boolean>): Boolean {
    return serverOnlineState.value
}

private fun writeServerOnline(serverOnlineState: MutableState<Boolean>, value: Boolean) {
    serverOnlineState.value = value
}

private fun readServerChecking(serverCheckingState: MutableState<Boolean>): Boolean {
    return serverCheckingState.value
}

private fun writeServerChecking(serverCheckingState: MutableState<Boolean>, value: Boolean) {
    serverCheckingState.value = value
}

private fun readServerMessage(serverMessageState: MutableState<String?>): String? {
    return serverMessageState.value
}

private fun writeServerMessage(serverMessageState: MutableState<String?>, message: String?) {
    serverMessageState.value = message
}

private fun readUsageFailStreak(usageFailStreakState: MutableState<Int>): Int {
    return usageFailStreakState.value
}

private fun writeUsageFailStreak(usageFailStreakState: MutableState<Int>, streak: Int) {
    usageFailStreakState.value = streak
}

private fun readNickMsg(nickMsgState: MutableState<String?>): String? {
    return nickMsgState.value
}

private fun writeNickMsg(nickMsgState: MutableState<String?>, message: String?) {
    nickMsgState.value = message
}

private fun readNickMsgError(nickMsgErrorState: MutableState<Boolean>): Boolean {
    return nickMsgErrorState.value
}

private fun writeNickMsgError(nickMsgErrorState: MutableState<Boolean>, value: Boolean) {
    nickMsgErrorState.value = value
}

private fun readAppSettings(appSettingsState: MutableState<AppSettings?>): AppSettings? {
    return appSettingsState.value
}

private fun writeAppSettings(appSettingsState: MutableState<AppSettings?>, settings: AppSettings?) {
    appSettingsState.value = settings
}

private fun readNotices(noticesState: MutableState<List<AppNotice>>): List<AppNotice> {
    return noticesState.value
}

private fun writeNotices(noticesState: MutableState<List<AppNotice>>, notices: List<AppNotice>) {
    noticesState.value = notices
}

private fun readPopupNotice(popupNoticeState: MutableState<AppNotice?>): AppNotice? {
    return popupNoticeState.value
}

private fun writePopupNotice(popupNoticeState: MutableState<AppNotice?>, notice: AppNotice?) {
    popupNoticeState.value = notice
}

/**
 * Loads public settings and notices into the root state. Every fetch failure is caught here, so
 * this never throws from the API calls.
 */
private suspend fun appRootLoadPublicData(
    api: Api,
    appSettings: MutableState<AppSettings?>,
    store: AuthStore,
    notices: MutableState<List<AppNotice>>,
    popupNotice: MutableState<AppNotice?>
) {
    // Settings are fetched before notices because the popup check below reads noticePopup from the
    // settings state. A failed fetch is dropped and keeps whatever settings were stored before.
    val settingsResult = runCatching { api.publicSettings() }
    if (settingsResult.isSuccess) {
        writeAppSettings(appSettings, settingsResult.getOrThrow())
    }
    val bundleResult = runCatching { api.notices() }
    // If fetching notices fails, the notice list and the popup notice both stay as they were.
    if (!bundleResult.isSuccess) {
        return
    }
    val bundle: NoticeBundle = bundleResult.getOrThrow()
    writeNotices(notices, bundle.notices)
    val popupId = bundle.popupId
    // This reads back from the state, not from settingsResult, so a failed fetch here still uses
    // the last settings that loaded.
    val settings = readAppSettings(appSettings)
    // With no settings ever loaded, the popup defaults to enabled.
    val noticePopup = settings?.noticePopup ?: true
    // Show the popup notice only if enabled and not already seen.
    if (popupId > 0L && noticePopup && popupId != store.seenPopupId) {
        // When popupId is not in the fetched list, found is null, so any popup already set is
        // cleared.
        val found = bundle.notices.firstOrNull { it.id == popupId }
        writePopupNotice(popupNotice, found)
    }
}
