/*
 * Immutable profile whose two derived properties choose a display name and detect exhausted
 * traffic quota.
 */
package com.raldatro.mrproxy.data

data class UserProfile(
    val username: String,
    val nickname: String,
    val expireAt: Long,
    val trafficUsed: Long,
    val trafficLimit: Long,
    val node: UserNode?
) {
    val displayName: String
        get() = nickname.ifBlank { username }

    /**
     * A limit of 0 or below never counts as exhausted; used 500 with limit 500 gives true.
     */
    val quotaExhausted: Boolean
        get() = trafficLimit > 0 && trafficUsed >= trafficLimit
}
