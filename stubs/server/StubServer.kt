// A replacement for the app's backend, for tests and local runs: NOT the real server.
// Serves the HTTP API under /api/ (the paths of MilanaApi.kt), avatars at /avatar/{token}, uploaded
// files at /files/{id} and the WebSocket at /chat?sid=<sid>, from in-memory state (lost on shutdown).
// Part 1: sign-in, profile, friends, pairs, chat, calls, home data. Broadcasts, seats, gifts,
// ceremony and wallet are part 2 (see onSocket). SMS codes are printed to stdout.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class StubServer(private val port: Int = 0, private val homeData: File = File("stubs/server/home-data.json")) {
    private class User(val token: String, var phone: String) {
        var fio = ""; var nickname = ""; var email = ""; var password = ""; var pin: String? = null; val role = "client"
        var gender: String? = null; var birthDate: String? = null; var city = ""; var website = ""; var bio = ""
        var privacy: JsonElement? = null; var avatar: Blob? = null
        val createdAt = now(); var lastSeen = now(); var invites = 5
        val friends = LinkedHashSet<String>(); val blocked = LinkedHashSet<String>(); val pinned = LinkedHashSet<String>()
        val viewers = LinkedHashMap<String, Long>(); val pairRequests = LinkedHashMap<String, Long>(); val push = HashSet<String>()
        var pair: String? = null; var pairSince = 0L
        val name get() = nickname.ifBlank { fio.ifBlank { token } }
    }
    private class Blob(val type: String, val bytes: ByteArray)
    private class Session(val sid: String, val token: String, var fingerprint: String, val ua: String, val createdAt: Long = now())
    private class Conn(val sid: String, val token: String, val ws: WebSocket)
    private class Reg(val phone: String, var code: String, var verified: Boolean = false)
    /** A chat message; Gson writes these fields as the app's ChatMessage. */
    private class Msg(val from: String, val to: String, var text: String, val ts: Long) {
        var status = "sent"; var file: Any? = null; var replyTo: Long? = null; var replyToText: String? = null
        var deleted = false; val reactions = LinkedHashMap<String, MutableList<String>>(); var whisper = false
        var edited = false; var forwardedFrom: String? = null; var sealedUntil = 0L; var sealed = false; val capsule = false
    }
    private class Fail(val code: Int, val body: Any) : Exception()

    private val gson = Gson()
    private val lock = Any()
    private val web = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-timer").apply { isDaemon = true } }
    private val rnd = SecureRandom()
    private lateinit var home: JsonObject
    private var lastTs = 0L

    private val users = LinkedHashMap<String, User>()
    private val sessions = LinkedHashMap<String, Session>()
    private val sockets = HashMap<String, MutableList<Conn>>()
    private val devices = HashMap<String, String>() // fingerprint -> token of the account that logged in there
    private val smsCodes = HashMap<String, String>() // normalized phone -> code
    private val regs = HashMap<String, Reg>()
    private val files = HashMap<String, Blob>()
    private val convs = HashMap<String, MutableList<Msg>>()
    private val cleared = HashMap<String, Long>() // "me>peer" -> ts up to which me deleted the conversation
    private val pinMsgs = HashMap<String, Long>()
    private val notes = HashMap<String, Map<String, Any>>()
    private val calls = HashMap<String, String>() // token -> peer while a call is offered or running
    private val offers = HashMap<String, JsonObject>() // callee -> the call-offer frame not yet answered
    private val suggestions = ArrayList<JsonObject>()
    private val crashes = ArrayList<JsonObject>()
    val crashCount get() = synchronized(lock) { crashes.size }

    /** Base URL for Retrofit, ending with "/", e.g. http://127.0.0.1:PORT/ */
    val url: String get() = "http://127.0.0.1:${web.port}/"
    /** The socket address the app's WebSocketClient appends "?sid=..." to. */
    val wsUrl: String get() = url.replaceFirst("http", "ws") + "chat"

    fun start(): StubServer {
        require(homeData.isFile) { "home data not found at ${homeData.absolutePath} (run from the project root)" }
        home = JsonParser.parseString(homeData.readText()).asJsonObject
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() {
        timer.shutdownNow()
        web.shutdown()
    }

    /** Test seeding: creates an account directly (no SMS); returns its token. */
    fun addUser(phone: String, nickname: String = "", fio: String = "", password: String = ""): String = synchronized(lock) {
        val u = User(hex(8), phone).also { it.nickname = nickname; it.fio = fio; it.password = password }
        users[u.token] = u
        u.token
    }

    /** Test seeding: opens a session for an account; returns its sid. */
    fun login(token: String, fingerprint: String = ""): String = synchronized(lock) { session(users.getValue(token), fingerprint, "test")["sid"] as String }

    /** The last SMS code sent to a phone (also printed to stdout). */
    fun smsCode(phone: String): String? = synchronized(lock) { smsCodes[norm(phone)] ?: regs.values.lastOrNull { norm(it.phone) == norm(phone) }?.code }

    private fun handle(req: RecordedRequest): MockResponse = synchronized(lock) {
        try {
            val url = req.requestUrl!!
            val segs = url.pathSegments
            when {
                segs == listOf("chat") -> socket(url.queryParameter("sid"))
                segs.size == 2 && segs[0] == "avatar" -> blob(users[segs[1]]?.avatar)
                segs.size == 2 && segs[0] == "files" -> blob(files[segs[1]])
                segs.size > 1 && segs[0] == "api" -> {
                    val body = runCatching { JsonParser.parseString(req.body.readUtf8()).asJsonObject }.getOrNull() ?: JsonObject()
                    val sid = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
                    json(200, api(Route(req.method ?: "GET", segs.drop(1)), req, body, sessions[sid]))
                }
                else -> fail(404, "not-found")
            }
        } catch (f: Fail) {
            json(f.code, f.body)
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, err("server"))
        }
    }

    private class Route(val method: String, val segs: List<String>) {
        val args = ArrayList<String>()
        fun on(spec: String): Boolean {
            val (m, p) = spec.split(" ")
            val ps = p.split("/")
            if (m != method || ps.size != segs.size) return false
            args.clear()
            for ((a, b) in ps.zip(segs)) if (a == "*") args += b else if (a != b) return false
            return true
        }
        operator fun get(i: Int) = args[i]
    }

    private fun api(r: Route, req: RecordedRequest, b: JsonObject, s: Session?): Any? {
        val me: User by lazy { s?.let { users[it.token] }?.also { it.lastSeen = now() } ?: fail(401, "unauthorized") }
        val ua = req.getHeader("User-Agent") ?: ""
        val ok = mapOf("ok" to true)
        return when {
            // ── sign-in ──
            r.on("POST login") -> {
                val id = b.s("token")
                val u = users[id] ?: byPhone(id) ?: users.values.find { it.nickname.isNotBlank() && it.nickname.equals(id, true) }
                if (u == null || u.password.isEmpty() || u.password != b.s("password")) err("bad-credentials")
                else session(u, b.s("fingerprint"), ua)
            }
            r.on("POST login-sms") -> {
                val u = byPhone(b.s("phone")) ?: return err("not-registered")
                if (b.b("request")) { smsCodes[norm(u.phone)] = sms(b.s("phone")); ok }
                else if (b.s("code").isEmpty() || smsCodes[norm(u.phone)] != b.s("code")) err("bad-code")
                else { smsCodes.remove(norm(u.phone)); session(u, "", ua) }
            }
            r.on("POST device-login") -> devices[b.s("fingerprint").ifEmpty { "-" }]?.let { users[it] }
                ?.let { session(it, b.s("fingerprint"), ua) } ?: err("unknown-device")
            r.on("GET me") -> mapOf("role" to me.role, "token" to me.token, "fio" to me.fio)
            r.on("POST logout") -> { me; dropSession(s!!.sid); ok }
            r.on("POST register") -> {
                val phone = b.s("phone")
                when {
                    norm(phone).length < 10 -> err("bad-phone")
                    byPhone(phone) != null -> err("already-registered")
                    else -> hex(8).let { id -> regs[id] = Reg(phone, sms(phone)); mapOf("ok" to true, "id" to id) }
                }
            }
            r.on("POST register/verify") -> {
                val reg = regs[b.s("id")] ?: return err("not-found")
                if (reg.code != b.s("code")) err("bad-code") else { reg.verified = true; ok }
            }
            r.on("POST register/resend") -> regs[b.s("id")]?.let { it.code = sms(it.phone); ok } ?: err("not-found")
            r.on("POST register/profile") -> {
                val reg = regs[b.s("id")]
                when {
                    reg == null || !reg.verified -> err("not-verified")
                    b.s("nickname").isBlank() || b.s("fio").isBlank() -> err("empty-fields")
                    nickTaken(b.s("nickname"), null) -> err("nick-taken")
                    else -> {
                        regs.remove(b.s("id"))
                        val u = User(hex(8), reg.phone).also { it.fio = b.s("fio"); it.nickname = b.s("nickname"); it.email = b.s("email") }
                        b.s("avatar").takeIf { it.isNotEmpty() }?.let { u.avatar = dataUri(it) }
                        users[u.token] = u
                        session(u, "", ua)
                    }
                }
            }
            r.on("POST client/verify-pin") -> if (me.pin != null && me.pin != b.s("pin")) err("bad-pin") else {
                // the SMS login sends no fingerprint: this links the session's device for device-login
                b.s("fingerprint").takeIf { it.isNotEmpty() }?.let { s!!.fingerprint = it; devices[it] = me.token }
                ok
            }
            r.on("POST client/pin") -> {
                val pin = b.s("pin")
                when {
                    pin.length !in 4..8 || !pin.all(Char::isDigit) -> err("bad-pin")
                    me.pin != null && me.pin != b.s("current") -> err("bad-current")
                    else -> { me.pin = pin; ok }
                }
            }
            r.on("GET client/devices") -> sessions.values.filter { it.token == me.token }.map {
                mapOf("sid" to it.sid, "current" to (it.sid == s!!.sid), "ua" to it.ua, "ip" to "", "createdAt" to iso(it.createdAt), "fingerprint" to it.fingerprint)
            }
            r.on("DELETE client/devices/*") -> {
                val d = sessions[r[0]]?.takeIf { it.token == me.token } ?: fail(404, "not-found")
                if (devices[d.fingerprint] == me.token) devices.remove(d.fingerprint)
                dropSession(d.sid); ok
            }
            r.on("POST push/register-device") -> { me.push += b.s("fcmToken"); ok }
            r.on("POST push/unregister-device") -> { me.push -= b.s("fcmToken"); ok }

            // ── profile and people ──
            r.on("GET client/me") -> card(me, me) + mapOf(
                "phone" to me.phone, "license" to "", "active" to true, "createdAt" to me.createdAt, "gender" to me.gender,
                "birthDate" to me.birthDate, "hasPin" to (me.pin != null), "expired" to false, "city" to me.city,
                "website" to me.website, "bio" to me.bio, "viewerCount" to me.viewers.size, "privacy" to me.privacy,
                "verifiedDevices" to sessions.values.filter { it.token == me.token && it.fingerprint.isNotEmpty() }.map { it.fingerprint }.distinct()
            )
            r.on("POST client/profile") -> {
                val nick = b.sn("nickname")
                if (nick != null && nickTaken(nick, me)) return err("nick-taken")
                nick?.let { me.nickname = it }
                b.sn("gender")?.let { me.gender = it }; b.sn("birthDate")?.let { me.birthDate = it }
                b.sn("city")?.let { me.city = it }; b.sn("website")?.let { me.website = it }; b.sn("bio")?.let { me.bio = it }
                b.sn("avatar")?.let { me.avatar = if (it.isEmpty()) null else dataUri(it) }
                b.get("privacy")?.takeIf { it.isJsonObject }?.let { me.privacy = it }
                ok
            }
            r.on("GET clients/search") -> {
                val q = req.requestUrl!!.queryParameter("q").orEmpty().trim()
                if (q.isEmpty()) emptyList() else users.values.filter {
                    it !== me && me.token !in it.blocked && listOf(it.nickname, it.fio, it.token).any { f -> f.contains(q, true) }
                }.take(50).map { card(it, me) }
            }
            r.on("GET clients/*") -> {
                val u = user(r[0])
                if (u !== me) u.viewers[me.token] = now()
                card(u, me) + mapOf(
                    "gender" to u.gender, "birthDate" to u.birthDate, "city" to u.city, "website" to u.website, "bio" to u.bio,
                    "isBlocked" to (u.token in me.blocked), "blockedBy" to (me.token in u.blocked), "pairWith" to u.pair,
                    "pairSince" to u.pairSince, "viewerCount" to u.viewers.size, "privacy" to u.privacy
                )
            }
            r.on("GET client/viewers") -> me.viewers.entries.sortedByDescending { it.value }
                .mapNotNull { (t, at) -> users[t]?.let { card(it, me) + ("viewedAt" to at) } }
            r.on("GET friends") -> me.friends.mapNotNull { users[it] }.map { card(it, me) }
            r.on("POST friends/*") -> { me.friends += user(r[0]).token; mapOf("ok" to true, "friends" to me.friends.mapNotNull { users[it] }.map { card(it, me) }) }
            r.on("DELETE friends/*") -> { me.friends -= r[0]; mapOf("ok" to true, "friends" to me.friends.mapNotNull { users[it] }.map { card(it, me) }) }
            r.on("GET blocked") -> me.blocked.mapNotNull { users[it] }.map { card(it, me) }
            r.on("POST blocked/*") -> { me.blocked += user(r[0]).token; mapOf("ok" to true, "blocked" to me.blocked.mapNotNull { users[it] }.map { card(it, me) }) }
            r.on("DELETE blocked/*") -> { me.blocked -= r[0]; mapOf("ok" to true, "blocked" to me.blocked.mapNotNull { users[it] }.map { card(it, me) }) }
            r.on("POST contacts/match") -> mapOf("ok" to true, "users" to (b.get("phones") as? JsonArray ?: JsonArray()).mapNotNull { p ->
                byPhone(p.asString)?.let { card(it, me) + mapOf("phone" to p.asString, "isSelf" to (it === me), "blocked" to (it.token in me.blocked)) }
            })
            r.on("POST invite") -> when {
                norm(b.s("phone")).length < 10 -> err("bad-phone")
                byPhone(b.s("phone")) != null -> err("already-registered")
                me.invites <= 0 -> mapOf("ok" to false, "remaining" to 0, "error" to "no-invites")
                else -> { me.invites--; println("[stub] invite SMS to ${b.s("phone")} from ${me.name}"); mapOf("ok" to true, "remaining" to me.invites) }
            }
            r.on("POST upload") -> {
                me
                val f = dataUri(b.s("file").ifEmpty { fail(400, "no-file") })
                val id = hex(8)
                files[id] = f
                mapOf("url" to "http://${req.getHeader("Host")}/files/$id", "name" to b.s("name"), "size" to f.bytes.size, "type" to f.type)
            }
            r.on("POST suggestions") -> { me; suggestions += b; mapOf("ok" to true, "id" to "s${suggestions.size}") }

            // ── pair ──
            r.on("POST pair/propose") -> {
                val u = user(b.s("to"))
                when {
                    u === me -> fail(400, "self")
                    me.pair != null || u.pair != null -> fail(409, "already-paired")
                    blockedEither(me, u) -> fail(403, "blocked")
                }
                u.pairRequests[me.token] = now()
                emit(u.token, event("pair-request", "from" to me.token)); ok
            }
            r.on("GET pair/requests") -> me.pairRequests.mapNotNull { (t, ts) -> users[t]?.let { mapOf("from" to t, "name" to it.name, "ts" to ts) } }
            r.on("POST pair/respond") -> {
                val u = me.pairRequests.remove(b.s("from"))?.let { users[b.s("from")] } ?: fail(404, "no-request")
                if (b.b("accept")) {
                    if (me.pair != null || u.pair != null) fail(409, "already-paired")
                    me.pair = u.token; u.pair = me.token; me.pairSince = now(); u.pairSince = me.pairSince
                    u.pairRequests.remove(me.token)
                }
                emit(u.token, event(if (b.b("accept")) "pair-accepted" else "pair-declined", "from" to me.token)); ok
            }
            r.on("GET pair/me") -> me.pair?.let { users[it] }?.let { mapOf("with" to it.token, "name" to it.name, "since" to me.pairSince) } ?: emptyMap<String, Any>()
            r.on("POST pair/break") -> {
                val u = me.pair?.let { users[it] } ?: fail(400, "not-paired")
                me.pair = null; u.pair = null; me.pairSince = 0; u.pairSince = 0
                emit(u.token, event("pair-broken", "from" to me.token)); ok
            }

            // ── chat ──
            r.on("GET chat/sessions") -> convs.keys.mapNotNull { k -> k.split("|").takeIf { me.token in it }?.first { it != me.token } }
                .plus(me.pinned).distinct().mapNotNull { t ->
                    val u = users[t] ?: return@mapNotNull null
                    val h = history(me, t)
                    if (h.isEmpty() && t !in me.pinned) return@mapNotNull null
                    card(u, me) + mapOf("last" to h.lastOrNull(), "unread" to h.count { it.to == me.token && it.status != "read" && !it.deleted },
                        "pinned" to (t in me.pinned), "pinMsgTs" to (pinMsgs[key(me.token, t)] ?: 0L))
                }.sortedWith(compareBy({ it["pinned"] != true }, { -((it["last"] as Msg?)?.ts ?: 0L) }))
            r.on("GET chat/*/pinmsg") -> mapOf("ts" to (pinMsgs[key(me.token, r[0])] ?: 0L))
            r.on("GET chat/*/note") -> notes[key(me.token, r[0])] ?: mapOf("text" to "", "by" to "", "ts" to 0)
            r.on("GET chat/*") -> history(me, user(r[0]).token)
            r.on("POST chat/*/read") -> {
                val read = history(me, r[0]).filter { it.to == me.token && it.status != "read" }
                read.forEach { it.status = "read"; emit(it.from, event("read", "ts" to it.ts, "from" to me.token)) }
                mapOf("ok" to true, "count" to read.size)
            }
            r.on("POST chat/*/pin") -> {
                user(r[0])
                if (r[0] !in me.pinned && me.pinned.size >= 7) fail(400, "pin-limit")
                me.pinned += r[0]; ok
            }
            r.on("DELETE chat/*/pin") -> { me.pinned -= r[0]; ok }
            r.on("POST chat/*/note") -> {
                val u = user(r[0])
                val text = b.sn("text").orEmpty()
                val n = mapOf("text" to text, "by" to me.token, "ts" to now())
                if (text.isEmpty()) notes.remove(key(me.token, u.token)) else notes[key(me.token, u.token)] = n
                both(me.token, u.token, event("note", "text" to text, "from" to me.token)); n
            }
            r.on("DELETE chat/*/pinmsg") -> { pinMsgs.remove(key(me.token, r[0])); both(me.token, r[0], event("pin-msg", "ts" to 0, "from" to me.token)); ok }
            r.on("POST chat/*/*/pinmsg") -> {
                val m = msg(me, r[0], r[1])
                pinMsgs[key(me.token, r[0])] = m.ts
                both(me.token, r[0], event("pin-msg", "ts" to m.ts, "from" to me.token)); ok
            }
            r.on("POST chat/*") -> send(me, user(r[0]), b)
            r.on("DELETE chat/*") -> {
                cleared["${me.token}>${r[0]}"] = lastTs; me.pinned -= r[0]; ok
            }
            r.on("DELETE chat/*/*") -> {
                val m = msg(me, r[0], r[1]).takeIf { it.from == me.token } ?: fail(403, "not-yours")
                m.deleted = true; m.text = ""; m.file = null
                if (pinMsgs[key(m.from, m.to)] == m.ts) pinMsgs.remove(key(m.from, m.to))
                both(m.from, m.to, event("msg-deleted", "ts" to m.ts, "from" to m.from, "to" to m.to)); ok
            }
            r.on("PUT chat/*/*") -> {
                val m = msg(me, r[0], r[1]).takeIf { it.from == me.token && !it.deleted } ?: fail(403, "not-yours")
                m.text = b.s("text"); m.edited = true
                if (b.has("sealedUntil")) { m.sealedUntil = b.l("sealedUntil"); seal(m) }
                both(m.from, m.to, event("msg-edited", "ts" to m.ts, "text" to m.text, "from" to m.from, "to" to m.to)); ok
            }
            r.on("POST chat/*/*/reaction") -> {
                val m = msg(me, r[0], r[1])
                val who = m.reactions.getOrPut(b.s("emoji").ifEmpty { fail(400, "no-emoji") }) { ArrayList() }
                if (!who.remove(me.token)) who += me.token
                m.reactions.values.removeIf { it.isEmpty() }
                both(m.from, m.to, event("reaction", "ts" to m.ts, "reactions" to m.reactions, "from" to me.token))
                mapOf("ok" to true, "reactions" to m.reactions)
            }
            r.on("POST chat/*/*/whisper") -> {
                val m = msg(me, r[0], r[1])
                m.whisper = true
                both(m.from, m.to, event("whisper", "ts" to m.ts, "whisper" to true, "from" to me.token)); ok
            }
            r.on("POST calls/reject") -> {
                offers[me.token]?.let { o -> endCall(me.token); emit(o.s("from"), event("call-reject", "from" to me.token)) }
                ok
            }

            // ── home data (stubs/server/home-data.json) and misc ──
            r.on("GET products") -> home["products"]
            r.on("GET site-config") -> home["siteConfig"]
            r.on("GET apk/latest") -> home["apk"]
            r.on("GET version") -> home["version"]
            r.on("GET sky") -> home.getAsJsonObject("sky").let { mapOf("stars" to it["stars"], "total" to it.getAsJsonArray("stars").size()) }
            r.on("POST sky/candle/*") -> {
                val star = home.getAsJsonObject("sky").getAsJsonArray("stars").map { it.asJsonObject }.find { it.s("id") == r[0] } ?: fail(404, "not-found")
                star.addProperty("candles", star.l("candles") + 1)
                mapOf("ok" to true, "candles" to star.l("candles"))
            }
            r.on("GET city") -> {
                val c = home.getAsJsonObject("city")
                val pairs = users.values.filter { it.pair != null && it.token < it.pair!! }
                val houses = JsonArray().apply {
                    addAll(c.getAsJsonArray("houses"))
                    pairs.forEach { p -> val q = users.getValue(p.pair!!)
                        add(gson.toJsonTree(mapOf("nick" to "${p.name} & ${q.name}", "days" to (now() - p.pairSince) / 86_400_000,
                            "online" to (online(p.token) || online(q.token)), "to" to p.token))) }
                }
                // lives (broadcasts) come with part 2
                mapOf("houses" to houses, "lives" to emptyList<Any>(), "online" to sockets.count { it.value.isNotEmpty() }, "weddings" to c.l("weddings") + pairs.size)
            }
            r.on("POST log-crash") -> { crashes += b; println("[stub] crash #${crashes.size} from ${b.s("device")}"); mapOf("ok" to true, "count" to crashes.size) }
            else -> fail(404, "not-found")
        }
    }

    private fun send(me: User, to: User, b: JsonObject): Msg {
        if (to.token in me.blocked) throw Fail(403, mapOf("error" to "blocked", "direction" to "mine"))
        if (me.token in to.blocked) throw Fail(403, mapOf("error" to "blocked", "direction" to "theirs"))
        val file = b.get("file")?.takeIf { it.isJsonObject }
        if (b.s("text").isBlank() && file == null) fail(400, "empty")
        val m = Msg(me.token, to.token, b.s("text"), nextTs())
        m.file = file; m.whisper = b.b("whisper"); m.forwardedFrom = b.sn("forwardedFrom"); m.sealedUntil = b.l("sealedUntil")
        b.l("replyTo").takeIf { it > 0 }?.let { rt -> m.replyTo = rt; m.replyToText = conv(me.token, to.token).find { it.ts == rt }?.text }
        conv(me.token, to.token) += m
        seal(m)
        if (online(to.token)) m.status = "delivered"
        val frame = gson.toJsonTree(m).asJsonObject.apply { addProperty("type", "chat") }
        both(me.token, to.token, frame)
        if (m.status == "delivered") emit(me.token, event("delivered", "ts" to m.ts, "from" to to.token))
        return m
    }

    /** A capsule: sealed until sealedUntil, then "sealed-opened" goes to both sides. */
    private fun seal(m: Msg) {
        val wait = m.sealedUntil - now()
        m.sealed = wait > 0
        if (m.sealed) timer.schedule({
            synchronized(lock) {
                if (m.sealed && m.sealedUntil <= now()) {
                    m.sealed = false
                    both(m.from, m.to, event("sealed-opened", "ts" to m.ts, "from" to m.from, "to" to m.to))
                }
            }
        }, wait, TimeUnit.MILLISECONDS)
    }

    // ── socket ──
    private fun socket(sid: String?) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        var conn: Conn? = null
        override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(lock) {
            val u = sessions[sid]?.let { users[it.token] } ?: run { webSocket.close(4001, "unknown sid"); return }
            conn = Conn(sid!!, u.token, webSocket).also { sockets.getOrPut(u.token) { ArrayList() } += it }
            webSocket.send(event("ready", "role" to u.role, "token" to u.token).toString())
            convs.values.flatten().filter { it.to == u.token && it.status == "sent" }.forEach {
                it.status = "delivered"; emit(it.from, event("delivered", "ts" to it.ts, "from" to u.token))
            }
        } }
        override fun onMessage(webSocket: WebSocket, text: String) { synchronized(lock) {
            val c = conn ?: return
            val m = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
            val u = users[c.token] ?: return
            u.lastSeen = now()
            onSocket(u, c, m)
        } }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { gone() }
        fun gone() { synchronized(lock) { conn?.let { dropConn(it) }; conn = null } }
    })

    /** One socket frame from an authenticated user. Part 2 adds branches (broadcast-*, multichat-*, gift-send, ...). */
    private fun onSocket(me: User, c: Conn, m: JsonObject) {
        val to = m.s("to")
        val peer = users[to]
        when (val type = m.s("type")) {
            "typing" -> if (peer != null && !blockedEither(me, peer)) emit(to, event("typing", "from" to me.token))
            "call-offer" -> if (peer != null) callOffer(me, peer, m)
            "call-answer", "call-ice", "call-media", "call-reject", "call-end" -> if (peer != null) {
                if (type == "call-answer") offers.remove(me.token)
                if (type == "call-reject" || type == "call-end") endCall(me.token)
                m.remove("to"); m.addProperty("from", me.token)
                emit(to, m)
            }
            "call-request-offer" -> c.ws.send((offers[me.token] ?: event("call-no-offer")).toString())
            else -> Unit
        }
    }

    private fun callOffer(me: User, peer: User, m: JsonObject) {
        val end = { reason: String -> emit(me.token, event("call-end", "from" to peer.token, "reason" to reason)) }
        when {
            peer.token in me.blocked -> end("blocked-mine")
            me.token in peer.blocked -> end("blocked-theirs")
            !online(peer.token) -> end("offline")
            calls[peer.token].let { it != null && it != me.token } -> emit(me.token, event("call-busy", "from" to peer.token))
            else -> {
                calls[me.token] = peer.token; calls[peer.token] = me.token
                m.remove("to"); m.addProperty("from", me.token); m.addProperty("callerName", me.name)
                offers[peer.token] = m
                emit(peer.token, m)
            }
        }
    }

    private fun endCall(t: String) {
        val p = calls.remove(t) ?: return
        calls.remove(p); offers.remove(p); offers.remove(t)
    }

    private fun dropConn(c: Conn) {
        sockets[c.token]?.remove(c)
        if (online(c.token)) return
        sockets.remove(c.token)
        users[c.token]?.lastSeen = now()
        calls[c.token]?.let { p -> endCall(c.token); emit(p, event("call-end", "from" to c.token, "reason" to "network")) }
    }

    private fun dropSession(sid: String) {
        sessions.remove(sid)?.let { s -> sockets[s.token].orEmpty().filter { it.sid == sid }.forEach { it.ws.close(4001, "session ended"); dropConn(it) } }
    }

    // ── helpers ──
    private fun session(u: User, fingerprint: String, ua: String): Map<String, Any> {
        val s = Session(hex(16), u.token, fingerprint, ua)
        sessions[s.sid] = s
        if (fingerprint.isNotEmpty()) devices[fingerprint] = u.token
        return mapOf("role" to u.role, "token" to u.token, "sid" to s.sid, "needPin" to (u.pin != null))
    }

    private fun sms(phone: String) = (1000 + rnd.nextInt(9000)).toString().also { println("[stub] SMS code for $phone: $it") }
    private fun card(u: User, me: User) = mapOf(
        "token" to u.token, "nickname" to u.nickname, "fio" to u.fio, "hasAvatar" to (u.avatar != null), "official" to false,
        "lastSeen" to u.lastSeen, "online" to online(u.token), "isFriend" to (u.token in me.friends)
    )
    private fun user(t: String) = users[t] ?: fail(404, "not-found")
    private fun byPhone(p: String) = norm(p).takeIf { it.length >= 10 }?.let { n -> users.values.find { norm(it.phone) == n } }
    private fun nickTaken(n: String, me: User?) = n.isNotBlank() && users.values.any { it !== me && it.nickname.equals(n.trim(), true) }
    private fun blockedEither(a: User, b: User) = b.token in a.blocked || a.token in b.blocked
    private fun online(t: String) = !sockets[t].isNullOrEmpty()
    private fun key(a: String, b: String) = if (a < b) "$a|$b" else "$b|$a"
    private fun conv(a: String, b: String) = convs.getOrPut(key(a, b)) { ArrayList() }
    private fun history(me: User, t: String) = convs[key(me.token, t)].orEmpty().filter { it.ts > (cleared["${me.token}>$t"] ?: 0L) }
    private fun msg(me: User, t: String, ts: String) = history(me, t).find { it.ts == ts.toLongOrNull() } ?: fail(404, "not-found")
    private fun nextTs() = maxOf(now(), lastTs + 1).also { lastTs = it }
    private fun hex(n: Int) = ByteArray(n).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun emit(t: String, e: JsonObject) = e.toString().let { f -> sockets[t]?.forEach { it.ws.send(f) } }
    private fun both(a: String, b: String, e: JsonObject) { emit(a, e); if (b != a) emit(b, e) }
    private fun event(type: String, vararg kv: Pair<String, Any?>) =
        JsonObject().apply { addProperty("type", type); gson.toJsonTree(mapOf(*kv)).asJsonObject.entrySet().forEach { (k, v) -> add(k, v) } }

    /** "data:image/png;base64,...." or bare base64 (taken as JPEG). */
    private fun dataUri(s: String): Blob {
        val type = if (s.startsWith("data:")) s.substringAfter("data:").substringBefore(';').substringBefore(',') else "image/jpeg"
        return Blob(type.ifEmpty { "application/octet-stream" }, runCatching { Base64.getMimeDecoder().decode(s.substringAfter(',')) }.getOrElse { fail(400, "bad-data") })
    }
    private fun blob(f: Blob?) = f?.let { MockResponse().setHeader("Content-Type", it.type).setBody(Buffer().write(it.bytes)) } ?: fail(404, "not-found")
    private fun json(code: Int, o: Any?) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(o))
    private fun err(code: String) = mapOf("error" to code)
    private fun fail(code: Int, error: String): Nothing = throw Fail(code, err(error))

    private fun JsonObject.sn(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.s(k: String) = sn(k) ?: ""
    private fun JsonObject.l(k: String) = sn(k)?.toDoubleOrNull()?.toLong() ?: 0L
    private fun JsonObject.b(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

    companion object {
        fun now() = System.currentTimeMillis()
        private fun norm(p: String) = p.filter(Char::isDigit).takeLast(10)
        private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    }
}
