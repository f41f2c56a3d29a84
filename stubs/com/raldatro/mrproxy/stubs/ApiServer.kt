// Stand-in for the app's HTTP API server (the real one can't be had here). It serves the endpoints,
// methods, JSON fields and error shape (non-2xx status + {"error": "..."}) that data/Api.kt calls
// and reads, with real in-memory state: accounts, tokens, invites, redeem codes and FRP rooms.
// Only the JDK HttpServer (bound to 127.0.0.1) and org.json are used.
//
// Config keys (all optional):
//   register_enabled, invite_required, redeem_enabled, notice_popup  1/0 (or true/false); defaults 1,0,1,1
//   default_days (int, 0 = no expiry), default_limit_gb (int, 0 = unlimited), support_note (string)
//   invites        ["code", ...]                       single use, needed when invite_required
//   redeem_codes   [{code, days, gb}, ...]             single use (no-expiry/unlimited accounts stay so)
//   users          [{username, password, nickname, expire_at, traffic_limit, traffic_used}]
//                  expire_at epoch s (0 = no expiry), traffic_* bytes (limit 0 = unlimited)
//   notices        [{id, title, content, level, pinned, popup, created_at}]   (booleans may be 1/0)
//   popup_id       long; default = highest id among popup notices (0 if none)
//   version        {version_code, version_name, download_url, changelog, force}
//   node           {name, host, port, path, uuid}      handed out in profiles when present
//   frp_host (string, default "localhost"), max_rooms (per user, default 3, 0 = no limit),
//   frp_port_base (first room port, default 30001), online_window (seconds, default 90)
package com.raldatro.mrproxy.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(config: JSONObject) {

    /** Account state; instances handed out are snapshots. */
    data class Account(val username: String, val nickname: String, val expireAt: Long,
                       val trafficUsed: Long, val trafficLimit: Long)

    /** Room state; instances handed out are snapshots. */
    data class Room(val id: Long, val owner: String, val name: String, val password: String,
                    val roomKey: String, val port: Int, val createdAt: Long,
                    val lastSeenAt: Long = 0, val usedBytes: Long = 0, val note: String = "")

    private class Credential(val salt: ByteArray, val hash: ByteArray)
    private class RedeemCode(val days: Int, val gb: Int, var used: Boolean = false)
    private class HttpError(val status: Int, message: String) : Exception(message)
    private class Request(val body: JSONObject, val query: Map<String, String>, val user: String?, val token: String?)
    private class Route(val auth: Boolean, val handle: (Request) -> JSONObject)

    companion object {
        private const val GIB = 1024L * 1024 * 1024
        private const val DAY = 86400L
        private val random = SecureRandom()
    }

    // Settings (fixed for the server's life).
    private val registerEnabled = flag(config, "register_enabled", true)
    private val inviteRequired = flag(config, "invite_required", false)
    private val redeemEnabled = flag(config, "redeem_enabled", true)
    private val noticePopup = flag(config, "notice_popup", true)
    private val defaultDays = config.optInt("default_days", 0)
    private val defaultLimitGb = config.optInt("default_limit_gb", 0)
    private val supportNote = config.optString("support_note", "")
    private val frpHost = config.optString("frp_host", "localhost")
    private val maxRooms = config.optInt("max_rooms", 3)
    private val portBase = config.optInt("frp_port_base", 30001)
    private val onlineWindow = config.optInt("online_window", 90)
    private val version = config.optJSONObject("version")
    private val node = config.optJSONObject("node")
    private val notices: List<JSONObject> = objects(config.optJSONArray("notices"))
        .sortedWith(compareByDescending<JSONObject> { flag(it, "pinned", false) }.thenByDescending { it.optLong("id") })
    private val popupId = config.optLong("popup_id",
        notices.filter { flag(it, "popup", false) }.maxOfOrNull { it.optLong("id") } ?: 0L)

    // Mutable state, guarded by lock.
    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val credentials = HashMap<String, Credential>()
    private val tokens = HashMap<String, String>()
    private val invites = HashSet<String>()
    private val redeemCodes = HashMap<String, RedeemCode>()
    private val rooms = LinkedHashMap<Long, Room>()
    private var nextRoomId = 1L

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        objects(config.optJSONArray("users")).forEach { u ->
            val name = u.optString("username")
            accounts[name] = Account(name, u.optString("nickname", name), u.optLong("expire_at", 0),
                u.optLong("traffic_used", 0), u.optLong("traffic_limit", 0))
            credentials[name] = hashPassword(u.optString("password"))
        }
        config.optJSONArray("invites")?.let { a -> for (i in 0 until a.length()) invites.add(a.optString(i)) }
        objects(config.optJSONArray("redeem_codes")).forEach {
            redeemCodes[it.optString("code")] = RedeemCode(it.optInt("days", 0), it.optInt("gb", 0))
        }
    }

    // Keyed by "METHOD path".
    private val routes: Map<String, Route> = mapOf(
        "GET /api/settings/public" to Route(false) { settingsJson() },
        "POST /api/register" to Route(false, ::register),
        "POST /api/login" to Route(false, ::login),
        "GET /api/profile" to Route(true) { profileJson(it.user!!, null) },
        "POST /api/password" to Route(true, ::changePassword),
        "POST /api/nickname" to Route(true, ::changeNickname),
        "POST /api/logout" to Route(true) { tokens.remove(it.token); ok() },
        "POST /api/usage" to Route(true, ::usage),
        "GET /api/notices" to Route(false) {
            JSONObject().put("notices", JSONArray().also { a -> notices.forEach { a.put(noticeJson(it)) } })
                .put("popup_id", popupId)
        },
        "GET /api/version" to Route(false, ::versionCheck),
        "POST /api/redeem" to Route(true, ::redeem),
        "GET /api/frp/rooms" to Route(true, ::listRooms),
        "POST /api/frp/rooms" to Route(true, ::createRoom),
        "POST /api/frp/rooms/update" to Route(true, ::updateRoom),
        "POST /api/frp/rooms/delete" to Route(true, ::deleteRoom)
    )
    private val paths = routes.keys.map { it.substringAfter(' ') }.toSet()

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val ex = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // Inspection for tests.
    fun account(username: String): Account? = synchronized(lock) { accounts[username] }
    fun passwordMatches(username: String, password: String): Boolean =
        synchronized(lock) { credentials[username]?.let { verify(it, password) } ?: false }
    fun tokenValid(token: String): Boolean = synchronized(lock) { token in tokens }
    fun room(id: Long): Room? = synchronized(lock) { rooms[id] }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val path = ex.requestURI.path
            val method = ex.requestMethod.uppercase()
            if (path !in paths) throw HttpError(404, "not found")
            val route = routes["$method $path"] ?: throw HttpError(405, "method not allowed")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (text.isBlank()) JSONObject() else
                try { JSONObject(text) } catch (e: Exception) { throw HttpError(400, "请求格式错误") }
            synchronized(lock) {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
                val user = token?.let { tokens[it] }
                if (route.auth && user == null) throw HttpError(401, "登录状态已失效，请重新登录")
                200 to route.handle(Request(json, parseQuery(ex.requestURI.rawQuery), user, token))
            }
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            500 to JSONObject().put("error", "服务器内部错误：${e.message}")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    // ---- Accounts ----

    private fun register(r: Request): JSONObject {
        if (!registerEnabled) throw HttpError(403, "注册通道已关闭")
        val username = r.body.optString("username").trim()
        val password = r.body.optString("password")
        if (username in accounts) throw HttpError(409, "用户名已被注册")
        if (inviteRequired) {
            val invite = r.body.optString("invite").trim()
            if (invite.isEmpty()) throw HttpError(400, "本站已开启邀请制，请填写邀请码")
            if (!invites.remove(invite)) throw HttpError(400, "邀请码无效或已被使用")
        }
        val expire = if (defaultDays > 0) now() + defaultDays * DAY else 0L
        accounts[username] = Account(username, username, expire, 0, defaultLimitGb * GIB)
        credentials[username] = hashPassword(password)
        return profileJson(username, newToken(username))
    }

    private fun login(r: Request): JSONObject {
        val username = r.body.optString("username").trim()
        val cred = credentials[username]
        if (cred == null || !verify(cred, r.body.optString("password"))) throw HttpError(401, "用户名或密码错误")
        return profileJson(username, newToken(username))
    }

    private fun changePassword(r: Request): JSONObject {
        val user = r.user!!
        if (!verify(credentials.getValue(user), r.body.optString("old_password"))) throw HttpError(400, "原密码错误")
        credentials[user] = hashPassword(r.body.optString("new_password"))
        return ok()
    }

    private fun changeNickname(r: Request): JSONObject {
        val nickname = r.body.optString("nickname").trim()
        accounts[r.user!!] = accounts.getValue(r.user).copy(nickname = nickname)
        return profileJson(r.user, null)
    }

    private fun usage(r: Request): JSONObject {
        val bytes = r.body.optLong("bytes", 0)
        val a = accounts.getValue(r.user!!).let { it.copy(trafficUsed = it.trafficUsed + bytes) }
        accounts[a.username] = a
        return ok().put("traffic_used", a.trafficUsed)
    }

    /** Adds days/GB; an account with no expiry (0) or unlimited traffic (0) stays that way. */
    private fun redeem(r: Request): JSONObject {
        if (!redeemEnabled) throw HttpError(403, "兑换功能已关闭")
        val code = r.body.optString("code").trim()
        val rc = redeemCodes[code] ?: throw HttpError(400, "兑换码无效")
        if (rc.used) throw HttpError(400, "兑换码已被使用")
        rc.used = true
        var a = accounts.getValue(r.user!!)
        val parts = ArrayList<String>()
        if (rc.days > 0 && a.expireAt > 0) {
            a = a.copy(expireAt = maxOf(now(), a.expireAt) + rc.days * DAY)
            parts.add("+${rc.days} 天")
        }
        if (rc.gb > 0 && a.trafficLimit > 0) {
            a = a.copy(trafficLimit = a.trafficLimit + rc.gb * GIB)
            parts.add("+${rc.gb} GB")
        }
        accounts[a.username] = a
        val message = if (parts.isEmpty()) "兑换成功" else "兑换成功：" + parts.joinToString(" / ")
        return JSONObject().put("message", message)
    }

    // ---- Rooms ----

    private fun listRooms(r: Request): JSONObject {
        val mine = rooms.values.filter { it.owner == r.user }
        return JSONObject()
            .put("rooms", JSONArray().also { a -> mine.forEach { a.put(roomJson(it, false)) } })
            .put("host", frpHost)
            .put("used_bytes", mine.sumOf { it.usedBytes })
            .put("max_rooms", maxRooms)
            .put("online_window", onlineWindow)
    }

    private fun createRoom(r: Request): JSONObject {
        val name = r.body.optString("name").trim()
        val password = r.body.optString("password")
        if (maxRooms > 0 && rooms.values.count { it.owner == r.user } >= maxRooms) {
            throw HttpError(400, "房间数量已达上限（$maxRooms）")
        }
        val used = rooms.values.map { it.port }.toSet()
        val port = generateSequence(portBase) { it + 1 }.first { it !in used }
        val room = Room(nextRoomId++, r.user!!, name, password, randomHex(8), port, now())
        rooms[room.id] = room
        return JSONObject().put("room", roomJson(room, true)).put("host", frpHost)
    }

    private fun updateRoom(r: Request): JSONObject {
        var room = ownRoom(r)
        if (r.body.has("name")) room = room.copy(name = r.body.optString("name").trim())
        if (r.body.has("password")) room = room.copy(password = r.body.optString("password"))
        rooms[room.id] = room
        return JSONObject().put("room", roomJson(room, true))
    }

    private fun deleteRoom(r: Request): JSONObject {
        rooms.remove(ownRoom(r).id)
        return ok()
    }

    private fun ownRoom(r: Request): Room =
        rooms[r.body.optLong("id", 0)]?.takeIf { it.owner == r.user } ?: throw HttpError(404, "房间不存在")

    // ---- JSON builders ----

    private fun settingsJson() = JSONObject()
        .put("register_enabled", if (registerEnabled) 1 else 0)
        .put("invite_required", if (inviteRequired) 1 else 0)
        .put("redeem_enabled", if (redeemEnabled) 1 else 0)
        .put("notice_popup", if (noticePopup) 1 else 0)
        .put("default_days", defaultDays)
        .put("default_limit_gb", defaultLimitGb)
        .put("support_note", supportNote)

    private fun profileJson(username: String, token: String?): JSONObject {
        val a = accounts.getValue(username)
        val o = JSONObject()
        if (token != null) o.put("token", token)
        o.put("user", JSONObject().put("username", a.username).put("nickname", a.nickname)
            .put("expire_at", a.expireAt).put("traffic_used", a.trafficUsed).put("traffic_limit", a.trafficLimit))
        if (node != null) o.put("node", JSONObject().put("name", node.optString("name"))
            .put("host", node.optString("host")).put("port", node.optInt("port"))
            .put("path", node.optString("path")).put("uuid", node.optString("uuid")))
        return o
    }

    private fun noticeJson(n: JSONObject) = JSONObject()
        .put("id", n.optLong("id")).put("title", n.optString("title")).put("content", n.optString("content"))
        .put("level", n.optString("level", "info")).put("pinned", flag(n, "pinned", false))
        .put("popup", flag(n, "popup", false)).put("created_at", n.optLong("created_at"))

    private fun versionCheck(r: Request): JSONObject {
        val v = version ?: return JSONObject().put("has_update", false)
        val code = r.query["code"]?.toIntOrNull() ?: 0
        val latest = JSONObject().put("version_code", v.optInt("version_code"))
            .put("version_name", v.optString("version_name")).put("download_url", v.optString("download_url"))
            .put("changelog", v.optString("changelog")).put("force", flag(v, "force", false))
        return JSONObject().put("has_update", v.optInt("version_code") > code).put("latest", latest)
    }

    private fun roomJson(room: Room, withPassword: Boolean): JSONObject {
        val o = JSONObject().put("id", room.id).put("name", room.name).put("room_key", room.roomKey)
            .put("host", frpHost).put("port", room.port).put("enabled", true)
            .put("online", room.lastSeenAt > 0 && now() - room.lastSeenAt <= onlineWindow)
            .put("used_bytes", room.usedBytes).put("last_seen_at", room.lastSeenAt)
            .put("created_at", room.createdAt).put("note", room.note)
        if (withPassword) o.put("password", room.password)
        return o
    }

    private fun ok() = JSONObject().put("ok", true)

    // ---- Helpers ----

    private fun newToken(username: String) = randomHex(16).also { tokens[it] = username }

    private fun hashPassword(password: String): Credential {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        return Credential(salt, pbkdf2(password, salt))
    }

    private fun verify(c: Credential, password: String) = MessageDigest.isEqual(c.hash, pbkdf2(password, c.salt))

    private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis() / 1000

    private fun flag(c: JSONObject, key: String, def: Boolean): Boolean = when (val v = c.opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.toIntOrNull()?.let { it != 0 } ?: v.toBoolean()
        else -> def
    }

    private fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
}
