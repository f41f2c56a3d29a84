/*
 * Wraps a JSON-over-HTTP backend for accounts, notices, version checks, redemption and FRP rooms,
 * and copies parts of the responses into the shared AuthStore. Every public call goes through
 * request, which builds the URL from store.apiBase, adds the stored bearer token when auth is
 * true, and turns non-2xx statuses and transport failures into ApiException. The parsers read
 * fields with opt* defaults, so missing keys fall back to defaults instead of throwing. Register
 * or login must succeed first, because they store the token that later authenticated calls read.
 */
package com.raldatro.mrproxy.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Api(private val store: AuthStore) {

    /**
     * Trailing slashes are stripped from the base so that a base ending in "/" plus "/api/login"
     * joins with a single slash; every path passed here starts with "/".
     */
    private fun endpoint(path: String) = store.apiBase.trimEnd('/') + path

    /**
     * Runs on Dispatchers.IO because HttpURLConnection blocks. A non-2xx status becomes an
     * ApiException carrying the server's "error" text, or a generic message with the status code
     * when the body is not JSON or lacks that field. Any other exception, such as a timeout or
     * refused connection, is rewrapped with CODE_NETWORK so callers can tell transport failures
     * from HTTP errors.
     */
    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject? = null,
        auth: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        val conn = URL(endpoint(path)).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "MRProxy-Android/1.0")
                // When no token is stored the header is skipped, so the request goes out without
                // credentials.
                if (auth) store.token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            if (body != null) {
                conn.doOutput = true
                // doOutput must be set before the stream is opened; use closes the stream, which
                // finishes the body before responseCode is read.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null when an error response has no body; the elvis below turns
            // that into an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.let { s ->
                BufferedReader(InputStreamReader(s, Charsets.UTF_8)).readText()
            } ?: ""
            if (code !in 200..299) {
                val msg = try {
                    JSONObject(text).optString("error").ifBlank { "请求失败（$code）" }
                } catch (e: Exception) { "请求失败（$code）" }
                throw ApiException(msg, code)
            }
            // An empty 2xx body yields an empty object, so callers' opt* reads fall back to their
            // defaults. A 2xx body that is not JSON throws here and is reported through the
            // generic catch as a network error.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException("网络不可用：${e.message ?: "连接失败"}", ApiException.CODE_NETWORK)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Reads user fields from a nested "user" object when present, otherwise from the top level.
     * node stays null when "node" is absent, so callers only apply a node the server actually
     * sent; missing numbers become 0.
     */
    private fun parseProfile(o: JSONObject): UserProfile {
        val user = o.optJSONObject("user") ?: o
        val nodeObj = o.optJSONObject("node")
        val node = nodeObj?.let {
            UserNode(
                name = it.optString("name", "中国香港"),
                host = it.optString("host", "node.example"),
                port = it.optInt("port", 443),
                path = it.optString("path", "/mrws-d3eefa1c"),
                uuid = it.optString("uuid", "00000000-0000-0000-0000-000000000000")
            )
        }
        return UserProfile(
            username = user.optString("username", ""),
            nickname = user.optString("nickname", ""),
            expireAt = user.optLong("expire_at", 0),
            trafficUsed = user.optLong("traffic_used", 0),
            trafficLimit = user.optLong("traffic_limit", 0),
            node = node
        )
    }

    /** 注册并写入会话；成功返回个人中心资料 */
    suspend fun register(username: String, password: String, invite: String?): UserProfile {
        val body = JSONObject().put("username", username).put("password", password)
        // The invite key is omitted entirely when null or blank rather than sent empty.
        if (!invite.isNullOrBlank()) body.put("invite", invite)
        // auth is false because no session exists yet, so any previously stored token is not sent.
        val r = request("/api/register", "POST", body, auth = false)
        val token = r.optString("token")
        // A blank token counts as failure even on a 2xx status, so no session or node is saved.
        if (token.isBlank()) throw ApiException("注册返回数据异常")
        // The token is written to store.token and then saved again through saveSession together
        // with the parsed username and expiry.
        store.token = token
        val p = parseProfile(r)
        store.saveSession(token, p.username, p.expireAt)
        p.node?.let { store.applyNode(it.host, it.port, it.path, it.uuid, it.name) }
        return p
    }

    /** 登录并写入会话；成功返回个人中心资料 */
    suspend fun login(username: String, password: String): UserProfile {
        // Same flow as register without the invite: request, token check, session save, then node
        // apply when one is present.
        val body = JSONObject().put("username", username).put("password", password)
        val r = request("/api/login", "POST", body, auth = false)
        val token = r.optString("token")
        if (token.isBlank()) throw ApiException("登录返回数据异常")
        store.token = token
        val p = parseProfile(r)
        store.saveSession(token, p.username, p.expireAt)
        p.node?.let { store.applyNode(it.host, it.port, it.path, it.uuid, it.name) }
        return p
    }

    /** 个人中心（含节点）；同时刷新本地缓存 */
    suspend fun profile(): UserProfile {
        val r = request("/api/profile", "GET")
        val p = parseProfile(r)
        // Only expiry and traffic counters are refreshed here; the token and username are left
        // unchanged.
        store.expireAt = p.expireAt
        store.trafficUsed = p.trafficUsed
        store.trafficLimit = p.trafficLimit
        p.node?.let { store.applyNode(it.host, it.port, it.path, it.uuid, it.name) }
        return p
    }

    /**
     * Returns nothing; a rejected old password surfaces as the ApiException thrown by request.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val body = JSONObject()
            .put("old_password", oldPassword)
            .put("new_password", newPassword)
        request("/api/password", "POST", body)
    }

    suspend fun changeNickname(nickname: String): UserProfile {
        val body = JSONObject().put("nickname", nickname)
        val r = request("/api/nickname", "POST", body)
        val p = parseProfile(r)
        // The session is rewritten only when the response carries a username, keeping the current
        // token and updating the cached name and expiry.
        if (p.username.isNotBlank()) {
            store.saveSession(store.token ?: "", p.username, p.expireAt)
        }
        return p
    }

    /** 探测服务器连通性：不携带令牌，只要拿到后台响应（哪怕是业务错误）即视为网络可用 */
    suspend fun probe(): Boolean = try {
        // Hits the public settings endpoint without a token and discards the body; reaching here
        // means a 2xx response.
        request("/api/settings/public", "GET", auth = false)
        true
    } catch (e: ApiException) {
        // 仅网络错误才算不可用；HTTP 错误状态（含 4xx/5xx）说明网络已通
        !e.isNetworkError
    } catch (e: Exception) {
        false
    }

    suspend fun logout() {
        // Errors from the server logout are ignored so the local session is always cleared, even
        // offline or with an expired token.
        try { request("/api/logout", "POST", JSONObject()) } catch (e: Exception) {}
        store.clear()
    }

    /** 上报流量，失败返回 false */
    suspend fun reportUsage(bytes: Long): Boolean {
        // Zero or negative counts return success without a request, so callers can report after
        // every interval.
        if (bytes <= 0) return true
        return try {
            val body = JSONObject().put("bytes", bytes)
            request("/api/usage", "POST", body)
            true
        } catch (e: Exception) { false }
    }

    /** 拉取公开设置（注册开关/默认天数/流量等） */
    suspend fun publicSettings(): AppSettings {
        val r = request("/api/settings/public", "GET", auth = false)
        // Reads the flag as an int, where any non-zero value is true; a missing key uses def
        // mapped to 1 or 0. Example: flag("invite_required", false) with the key absent reads 0,
        // giving false.
        fun flag(key: String, def: Boolean): Boolean = r.optInt(key, if (def) 1 else 0) != 0
        return AppSettings(
            registerEnabled = flag("register_enabled", true),
            inviteRequired = flag("invite_required", false),
            defaultDays = r.optInt("default_days", 0),
            defaultLimitGb = r.optInt("default_limit_gb", 0),
            redeemEnabled = flag("redeem_enabled", true),
            noticePopup = flag("notice_popup", true),
            supportNote = r.optString("support_note", "")
        )
    }

    /** 拉取公告（含 popupId） */
    suspend fun notices(): NoticeBundle {
        val r = request("/api/notices", "GET", auth = false)
        val arr = r.optJSONArray("notices")
        val list = ArrayList<AppNotice>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped instead of failing the whole list.
                val o = arr.optJSONObject(i) ?: continue
                list.add(AppNotice(
                    id = o.optLong("id", 0),
                    title = o.optString("title", ""),
                    content = o.optString("content", ""),
                    level = o.optString("level", "info"),
                    pinned = o.optBoolean("pinned", false),
                    popup = o.optBoolean("popup", false),
                    createdAt = o.optLong("created_at", 0)
                ))
            }
        }
        // popupId is 0 when the server sends no popup_id.
        return NoticeBundle(list, r.optLong("popup_id", 0))
    }

    /** 检查版本（携带客户端 versionCode，默认 9） */
    suspend fun checkVersion(code: Int = AppBuild.VERSION_CODE): VersionInfo {
        // The client code goes into the query string; the server decides has_update.
        val r = request("/api/version?platform=android&code=$code", "GET", auth = false)
        // When "latest" is missing, every version field falls back to 0, "" or false, while
        // hasUpdate still comes from the top level.
        val latest = r.optJSONObject("latest")
        return VersionInfo(
            hasUpdate = r.optBoolean("has_update", false),
            versionCode = latest?.optInt("version_code", 0) ?: 0,
            versionName = latest?.optString("version_name", "") ?: "",
            downloadUrl = latest?.optString("download_url", "") ?: "",
            changelog = latest?.optString("changelog", "") ?: "",
            force = latest?.optBoolean("force", false) ?: false
        )
    }

    /** 兑换，返回服务器提示 */
    suspend fun redeem(code: String): String {
        val body = JSONObject().put("code", code)
        val r = request("/api/redeem", "POST", body)
        // Prefers "message"; when that is blank it uses "reward", or the default success text if
        // "reward" is absent.
        return r.optString("message").ifBlank { r.optString("reward", "兑换成功") }
    }

    /**
     * The room host falls back to the list-level host when the room object has none; enabled
     * defaults to true and online to false.
     */
    private fun parseFrpRoom(o: JSONObject, fallbackHost: String): FrpRoom = FrpRoom(
        id = o.optLong("id", 0),
        name = o.optString("name", ""),
        roomKey = o.optString("room_key", ""),
        host = o.optString("host", fallbackHost),
        port = o.optInt("port", 0),
        enabled = o.optBoolean("enabled", true),
        online = o.optBoolean("online", false),
        usedBytes = o.optLong("used_bytes", 0),
        lastSeenAt = o.optLong("last_seen_at", 0),
        createdAt = o.optLong("created_at", 0),
        note = o.optString("note", "")
    )

    /** 房间列表 */
    suspend fun frpRooms(): FrpRoomList {
        val r = request("/api/frp/rooms", "GET")
        // The shared host is read once and passed to each room as its fallback.
        val host = r.optString("host", "")
        val arr = r.optJSONArray("rooms")
        val rooms = ArrayList<FrpRoom>()
        if (arr != null) for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let { rooms.add(parseFrpRoom(it, host)) }
        }
        // onlineWindow is 90 when the server omits online_window.
        return FrpRoomList(
            rooms = rooms,
            usedBytes = r.optLong("used_bytes", 0),
            maxRooms = r.optInt("max_rooms", 0),
            onlineWindow = r.optInt("online_window", 90),
            host = host
        )
    }

    /** 创建房间 */
    suspend fun createFrpRoom(name: String, password: String): FrpCreated {
        val body = JSONObject().put("name", name).put("password", password)
        val r = request("/api/frp/rooms", "POST", body)
        // A missing "room" object is treated as an error even on a 2xx status.
        val roomObj = r.optJSONObject("room") ?: throw ApiException("创建返回数据异常")
        val host = r.optString("host", "")
        val room = parseFrpRoom(roomObj, host)
        // 以服务器回传为准；缺省时用提交的密码兜底
        val pw = roomObj.optString("password", password)
        return FrpCreated(room, pw)
    }

    /** 更新房间：改房主密码和/或名称（null 表示该项不变） */
    suspend fun updateFrpRoom(id: Long, name: String? = null, password: String? = null): FrpRoom {
        // The name is sent whenever it is non-null, including empty, while the password is sent
        // only when non-blank, so a blank password leaves it unchanged.
        val body = JSONObject().put("id", id)
        if (name != null) body.put("name", name)
        if (!password.isNullOrBlank()) body.put("password", password)
        val r = request("/api/frp/rooms/update", "POST", body)
        val roomObj = r.optJSONObject("room") ?: throw ApiException("更新返回数据异常")
        // An empty fallback host is used, so the returned room's host is "" unless its own object
        // carries one.
        return parseFrpRoom(roomObj, "")
    }

    /**
     * Success is signalled only by the absence of an exception; the response body is ignored.
     */
    suspend fun deleteFrpRoom(id: Long) {
        val body = JSONObject().put("id", id)
        request("/api/frp/rooms/delete", "POST", body)
    }
}
