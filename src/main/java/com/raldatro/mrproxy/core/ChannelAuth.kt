package com.raldatro.mrproxy.core

object ChannelAuth {
    const val TOKEN_BUILTIN = "YOUR_CHANNEL_TOKEN"
    const val USER_AGENT = "MRProxy/1.2.3 (Android; MR)"

    /**
     * Volatile so a token applied on one thread is seen by readers on every other thread.
     */
    @Volatile
    var token: String = TOKEN_BUILTIN

    // Replaces the token only when the remote value is non-blank.
    fun apply(remote: String?) {
        val v = remote?.trim().orEmpty()
        if (v.isNotEmpty()) token = v
    }
}
