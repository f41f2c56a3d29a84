/*
 * Persists the login session, node connection settings, API base address, traffic counters and
 * notice-read markers in one private SharedPreferences file, with one key per property. Every
 * setter writes through its own edit with apply(), so writes are queued asynchronously rather than
 * batched. saveSession sets token, username and expiry together, while clear removes only those
 * three keys and leaves node, API, traffic and notice values in place. The string node getters
 * fall back to the companion defaults when a key is absent.
 */
package com.raldatro.mrproxy.data

import android.content.Context

class AuthStore(context: Context) {
    private val sp = context.getSharedPreferences("mr_proxy_session", Context.MODE_PRIVATE)

    /**
     * Null before saveSession or after clear; isLoggedIn treats null or blank as logged out.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var username: String?
        get() = sp.getString("username", null)
        set(v) = sp.edit().putString("username", v).apply()

    /**
     * Reads 0 when never saved or after clear removes the key.
     */
    var expireAt: Long
        get() = sp.getLong("expire_at", 0L)
        set(v) = sp.edit().putLong("expire_at", v).apply()

    /**
     * Defaults to 0 and survives clear, as does trafficLimit.
     */
    var trafficUsed: Long
        get() = sp.getLong("traffic_used", 0L)
        set(v) = sp.edit().putLong("traffic_used", v).apply()

    var trafficLimit: Long
        get() = sp.getLong("traffic_limit", 0L)
        set(v) = sp.edit().putLong("traffic_limit", v).apply()

    /**
     * The elvis fallback gives the non-null type required here from getString's nullable result.
     */
    var nodeHost: String
        get() = sp.getString("node_host", DEFAULT_HOST) ?: DEFAULT_HOST
        set(v) = sp.edit().putString("node_host", v).apply()

    var nodeName: String
        get() = sp.getString("node_name", DEFAULT_NAME) ?: DEFAULT_NAME
        set(v) = sp.edit().putString("node_name", v).apply()

    var nodePort: Int
        get() = sp.getInt("node_port", DEFAULT_PORT)
        set(v) = sp.edit().putInt("node_port", v).apply()

    var nodePath: String
        get() = sp.getString("node_path", DEFAULT_PATH) ?: DEFAULT_PATH
        set(v) = sp.edit().putString("node_path", v).apply()

    var nodeUuid: String
        get() = sp.getString("node_uuid", DEFAULT_UUID) ?: DEFAULT_UUID
        set(v) = sp.edit().putString("node_uuid", v).apply()

    /** API 根地址 */
    var apiBase: String
        get() = sp.getString("api_base", DEFAULT_API) ?: DEFAULT_API
        set(v) = sp.edit().putString("api_base", v).apply()

    var seenPopupId: Long
        get() = sp.getLong("seen_popup_id", 0L)
        set(v) = sp.edit().putLong("seen_popup_id", v).apply()

    /** 上次已查看的最新公告 id */
    var lastSeenNoticeId: Long
        get() = sp.getLong("last_seen_notice_id", 0L)
        set(v) = sp.edit().putLong("last_seen_notice_id", v).apply()

    /**
     * Three separate apply() edits, not one atomic commit.
     */
    fun saveSession(t: String, user: String, exp: Long) {
        token = t
        username = user
        expireAt = exp
    }

    fun clear() = sp.edit().remove("token").remove("username").remove("expire_at").apply()

    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    /**
     * Updates only supplied fields: a null host, path or uuid, a blank name or a port of 0 or less
     * keeps the stored value. An empty host is still stored. For example, applyNode(null, 0, "/x",
     * null) changes only nodePath.
     */
    fun applyNode(host: String?, port: Int, path: String?, uuid: String?, name: String? = null) {
        if (!name.isNullOrBlank()) nodeName = name
        if (host != null) nodeHost = host
        if (port > 0) nodePort = port
        if (path != null) nodePath = path
        if (uuid != null) nodeUuid = uuid
    }

    companion object {
        const val DEFAULT_HOST = "proxy.example"
        const val DEFAULT_NAME = "中国香港"
        const val DEFAULT_PORT = 443
        const val DEFAULT_PATH = "/mrws-d3eefa1c"
        const val DEFAULT_UUID = "00000000-0000-0000-0000-000000000000"
        const val DEFAULT_API = "https://proxy.example/mrapp"
    }
}
