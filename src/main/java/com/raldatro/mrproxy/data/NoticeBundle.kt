package com.raldatro.mrproxy.data

/** Combined result of notices + in-app popup. */
data class NoticeBundle(
    val notices: List<AppNotice>,
    val popupId: Long
)
