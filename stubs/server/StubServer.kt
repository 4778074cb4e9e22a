// A replacement for the app's backend, for tests and local runs: NOT the real server.
// Serves the HTTP API under /api/ (the paths of MilanaApi.kt), avatars at /avatar/{token}, uploaded
// files at /files/{id}, certificate pictures at /cert/{id}.png and the WebSocket at /chat?sid=<sid>, from in-memory state (lost on shutdown).
// It covers sign-in, profile, friends, pairs, chat, calls, home data, broadcasts, seats, gifts,
// ceremony, wallet and follows. SMS codes and wallet requests (top-up, withdraw, certificate) are
// printed to stdout. Money starts at 0: credit() seeds it, as an admin top-up would. The "key" of
// paid requests is a one-time request key: a repeated key is answered from the first result
// (HTTP), dropped (gift, red door) or refused as "duplicate" (confession), never charged twice.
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
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

class StubServer(private val port: Int = 0, private val homeData: File = File("stubs/server/home-data.json")) {
    private class User(val token: String, var phone: String) {
        var fio = ""; var nickname = ""; var email = ""; var password = ""; var pin: String? = null; val role = "client"
        var gender: String? = null; var birthDate: String? = null; var city = ""; var website = ""; var bio = ""
        var privacy: JsonElement? = null; var avatar: Blob? = null
        val createdAt = now(); var lastSeen = now(); var invites = 5
        val friends = LinkedHashSet<String>(); val blocked = LinkedHashSet<String>(); val pinned = LinkedHashSet<String>()
        val viewers = LinkedHashMap<String, Long>(); val pairRequests = LinkedHashMap<String, Long>(); val push = HashSet<String>()
        var pair: String? = null; var pairSince = 0L
        var balance = 0; var officialUntil = 0L; var lastGift = 0L
        val followers = LinkedHashMap<String, Long>() // follower -> last visit to my broadcasts
        val keys = HashMap<String, Any>() // one-time request keys -> first result
        val official get() = officialUntil > now()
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
    /** A wallet ledger entry (the app's WalletTx); hash chains each entry to the one before. */
    private class Tx(val seq: Int, val ts: Long, val token: String, val kind: String, val amount: Int, val bal: Int,
                     val other: String, val text: String, val actor: String, val prev: String) { val ip = ""; var hash = "" }
    private class Guest(val token: String, val name: String, var seat: Int) { val muted = LinkedHashSet<String>() }
    private class Room(val id: String, val host: String, var title: String, var cover: String, val bcastType: String,
                       val angels: List<String>, val ceremony: Boolean) {
        val startedAt = now(); var red = false
        val viewers = LinkedHashSet<String>(); val ghosts = HashMap<String, Long>(); val guests = LinkedHashMap<String, Guest>()
        val chat = ArrayList<Map<String, Any>>(); val passed = HashSet<String>(); val pinFails = HashMap<String, Int>(); val locked = HashMap<String, Long>()
        var nick = ""; val signed = HashSet<String>(); var done = false
        fun members() = setOf(host) + viewers + ghosts.keys + guests.keys
        fun publishers() = listOf(host) + guests.keys
    }
    /** A pair's ceremony: common nick, certificate, videos and signatures by partner. */
    private class Cert { var nick = ""; var certUrl: String? = null; var at = 0L; val videos = LinkedHashMap<String, String>(); val signs = HashMap<String, JsonElement?>() }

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
    private val ledger = ArrayList<Tx>()
    private val rooms = LinkedHashMap<String, Room>()
    private val certs = HashMap<String, Cert>() // pair key -> ceremony
    private val confessions = HashMap<String, MutableList<Map<String, Any>>>() // host -> confessions to them
    private val talked = HashMap<String, Long>() // "token|day" -> ms of answered calls that day
    private val answered = HashMap<String, Long>() // token -> when its running call was answered
    val crashCount get() = synchronized(lock) { crashes.size }
    /** The stacks of the crash logs received, oldest first. */
    val crashStacks get() = synchronized(lock) { crashes.map { it.s("stack") } }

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

    /** Test seeding: credits an account's wallet, as an admin top-up does; returns the new balance. */
    fun credit(token: String, amount: Int): Int = synchronized(lock) { users.getValue(token).also { tx(it, "credit_admin", amount, "", "Пополнение", "admin") }.balance }

    /** Test seeding: publishes a build as the latest APK (api/apk/latest), its file served under /files. */
    fun publishApk(versionCode: Int, versionName: String, bytes: ByteArray) = synchronized(lock) {
        val id = hex(8).also { files[it] = Blob("application/vnd.android.package-archive", bytes) }
        home.add("apk", gson.toJsonTree(mapOf("versionCode" to versionCode, "versionName" to versionName, "url" to "${url}files/$id", "size" to bytes.size,
            "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, "updatedAt" to iso(now()))))
    }

    /** Suggestions received so far, as sent. */
    fun suggestionsReceived(): List<JsonObject> = synchronized(lock) { suggestions.toList() }

    /** Test seeding: call time an account has already used today (calls are limited for non-official accounts). */
    fun addCallTime(token: String, ms: Long) = synchronized(lock) { talked.merge(token + "|" + day(now()), ms, Long::plus) }

    /** The push tokens an account registered. */
    fun pushTokens(token: String): Set<String> = synchronized(lock) { users.getValue(token).push.toSet() }

    /** The invitations an account has left. */
    fun invitesLeft(token: String): Int = synchronized(lock) { users.getValue(token).invites }

    /** Whether an account has a socket open. */
    fun isOnline(token: String): Boolean = synchronized(lock) { online(token) }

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
                segs.size == 2 && segs[0] == "cert" -> blob(certs.values.find { it.certUrl == url.encodedPath }?.let { Blob("image/png", certPicture) })
                segs.size > 1 && segs[0] == "api" -> {
                    val body = runCatching { JsonParser.parseString(req.body.readUtf8()).asJsonObject }.getOrNull() ?: JsonObject()
                    val sid = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
                    json(200, api(Route(req.method ?: "GET", segs.drop(1)), req, body, sessions[sid]))
                }
                else -> fail(404, "not-found")
            }
        } catch (f: Fail) {
            // the error code also goes in the status line: some callers read it from the exception message
            json(f.code, f.body).apply { (f.body as? Map<*, *>)?.get("error")?.let { setStatus("HTTP/1.1 ${f.code} $it") } }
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
                "officialExpiresAt" to me.officialUntil.takeIf { it > 0 }?.let(::iso),
                "verifiedDevices" to sessions.values.filter { it.token == me.token && it.fingerprint.isNotEmpty() }.map { it.fingerprint }.distinct()
            )
            r.on("POST client/profile") -> {
                // the app sends every field, "" for those it leaves as they are (its String adapter writes null as "")
                val v = { k: String -> b.sn(k)?.ifEmpty { null } }
                val nick = v("nickname")
                if (nick != null && nickTaken(nick, me)) return err("nick-taken")
                nick?.let { me.nickname = it }
                v("gender")?.let { me.gender = it }; v("birthDate")?.let { me.birthDate = it }
                v("city")?.let { me.city = it }; v("website")?.let { me.website = it }; v("bio")?.let { me.bio = it }
                v("avatar")?.let { me.avatar = dataUri(it) }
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

            r.on("GET pair/links") -> cert(me).let { mapOf("certUrl" to it.certUrl, "videos" to it.videos, "nick" to it.nick.ifEmpty { null }, "since" to me.pairSince) }
            r.on("GET pair/cert-days") -> mapOf("daysLeft" to daysLeft(cert(me)))
            r.on("POST pair/cert-order") -> {
                val c = cert(me)
                when {
                    listOf("fio", "phone", "address").any { b.s(it).isBlank() } -> fail(400, "bad-form")
                    daysLeft(c) == 0L -> fail(400, "expired")
                    !tx(me, "debit_cert", -5000, me.pair!!, "Свидетельство «${c.nick}»") -> fail(400, "insufficient")
                }
                println("[stub] certificate order #${ledger.size} from ${me.name}: $b")
                mapOf("ok" to true, "id" to "${ledger.size}")
            }

            // ── wallet and follows ──
            r.on("GET wallet/state") -> mapOf("ok" to true, "balance" to me.balance, "month" to month(now()), "starter" to 0,
                "monthEarned" to earned(me), "officialTiers" to home["officialTiers"])
            r.on("GET wallet/history") -> mapOf("ok" to true, "list" to ledger.filter { it.token == me.token }.asReversed())
            r.on("GET wallet/gifts") -> mapOf("ok" to true, "list" to home["gifts"], "balance" to me.balance)
            r.on("GET wallet/resolve") -> byPhone(req.requestUrl!!.queryParameter("phone").orEmpty())
                ?.let { mapOf("ok" to true, "nickname" to it.nickname, "phone" to it.phone) } ?: mapOf("ok" to false, "error" to "not-found")
            r.on("POST wallet/buy-official") -> once(me, b) { official(me, me, b.l("months").toInt()) }
            r.on("POST wallet/gift-official") -> once(me, b) { official(me, byPhone(b.s("phone")) ?: fail(404, "not-found"), b.l("months").toInt()) }
            r.on("POST wallet/transfer") -> once(me, b) {
                val to = byPhone(b.s("phone")) ?: fail(404, "not-found")
                val amount = b.l("amount").toInt()
                val fee = amount / 10 // the app shows a 10% fee
                if (to === me || amount <= 0) fail(400, "bad-amount")
                if (!tx(me, "debit_transfer", -amount, to.token, "Перевод ${to.name}")) fail(400, "insufficient")
                tx(to, "credit_transfer", amount - fee, me.token, "Перевод от ${me.name}")
                mapOf("ok" to true, "fee" to fee, "net" to amount - fee, "balance" to me.balance)
            }
            r.on("POST wallet/topup-request") -> {
                val amount = b.l("amount").toInt()
                if (amount <= 0 || b.s("contact").isBlank()) fail(400, "bad-request")
                tx(me, "topup_request", 0, "", "Заявка на пополнение: $amount")
                println("[stub] top-up request #${ledger.size} from ${me.name}: $amount, contact ${b.s("contact")}")
                mapOf("ok" to true, "id" to "${ledger.size}")
            }
            r.on("POST wallet/withdraw-request") -> {
                val amount = b.l("amount").toInt()
                when {
                    !me.official -> fail(403, "not-official")
                    amount < 10_000 || b.s("contact").isBlank() || b.s("details").isBlank() -> fail(400, "bad-request")
                    !tx(me, "withdraw_request", -amount, "", "Заявка на вывод") -> fail(400, "insufficient")
                }
                println("[stub] withdraw request #${ledger.size} from ${me.name}: $amount to ${b.s("details")}, contact ${b.s("contact")}")
                mapOf("ok" to true, "id" to "${ledger.size}")
            }
            r.on("GET broadcast/followers") -> mapOf("ok" to true, "followers" to me.followers.entries.sortedByDescending { it.value }.mapNotNull { (t, at) ->
                users[t]?.let { mapOf("token" to t, "nickname" to it.nickname, "hasAvatar" to (it.avatar != null), "lastSeen" to "$at") }
            })
            r.on("GET broadcast/follow-state") -> mapOf("ok" to true, "following" to (users[req.requestUrl!!.queryParameter("host")]?.followers?.contains(me.token) == true))
            r.on("POST broadcast/follow") -> {
                val h = user(b.s("host"))
                if (rooms.values.none { it.host == h.token && me.token in it.viewers }) fail(403, "not-watching")
                h.followers[me.token] = now(); ok
            }
            r.on("POST broadcast/unfollow") -> { users[b.s("host")]?.followers?.remove(me.token); ok }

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
                mapOf("houses" to houses, "lives" to rooms.values.map { mapOf("id" to it.id, "title" to it.title,
                    "hostName" to users[it.host]?.name, "viewers" to it.viewers.size, "ceremony" to it.ceremony) }, "online" to sockets.count { it.value.isNotEmpty() }, "weddings" to c.l("weddings") + pairs.size)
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
        m.file = file; m.whisper = b.b("whisper"); m.forwardedFrom = b.sn("forwardedFrom")?.ifEmpty { null }; m.sealedUntil = b.l("sealedUntil")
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

    /** One socket frame from an authenticated user; the frames of a room (broadcast-*, multichat-*, gift-send, ...) other than list and start go on to onRoom. */
    private fun onSocket(me: User, c: Conn, m: JsonObject) {
        val to = m.s("to")
        val peer = users[to]
        when (val type = m.s("type")) {
            "typing" -> if (peer != null && !blockedEither(me, peer)) emit(to, event("typing", "from" to me.token))
            "call-offer" -> if (peer != null) callOffer(me, peer, m)
            "call-answer", "call-ice", "call-media", "call-reject", "call-end" -> if (peer != null) {
                if (type == "call-answer") { offers.remove(me.token); answered[me.token] = now(); answered[to] = now() }
                if (type == "call-reject" || type == "call-end") endCall(me.token)
                m.remove("to"); m.addProperty("from", me.token)
                emit(to, m)
            }
            "call-request-offer" -> c.ws.send((offers[me.token] ?: event("call-no-offer")).toString())
            "broadcast-list" -> emit(me.token, event("broadcast-active", "list" to rooms.values.map(::info)))
            "broadcast-start" -> startRoom(me, m)
            else -> rooms[m.s("id")]?.let { onRoom(me, it, type, m) } ?: when (type) {
                "broadcast-join" -> emit(me.token, event("broadcast-error", "reason" to "not-found"))
                "ghost-join" -> emit(me.token, event("ghost-error", "id" to m.s("id"), "reason" to "not-found"))
                else -> Unit
            }
        }
    }

    private fun callOffer(me: User, peer: User, m: JsonObject) {
        val end = { reason: String -> emit(me.token, event("call-end", "from" to peer.token, "reason" to reason)) }
        when {
            peer.token in me.blocked -> end("blocked-mine")
            me.token in peer.blocked -> end("blocked-theirs")
            !online(peer.token) -> end("offline")
            !me.official && callTime(me.token) >= CALL_LIMIT -> emit(me.token, event("call-limit", "scope" to "self"))
            !peer.official && callTime(peer.token) >= CALL_LIMIT -> emit(me.token, event("call-limit", "scope" to "peer"))
            calls[peer.token].let { it != null && it != me.token } -> emit(me.token, event("call-busy", "from" to peer.token))
            else -> {
                calls[me.token] = peer.token; calls[peer.token] = me.token
                m.remove("to"); m.addProperty("from", me.token); m.addProperty("callerName", me.name)
                offers[peer.token] = m
                emit(peer.token, m)
            }
        }
    }

    // ── broadcasts ──
    private fun startRoom(me: User, m: JsonObject) {
        val err = { reason: String -> emit(me.token, event("broadcast-error", "reason" to reason)) }
        when {
            rooms.values.any { it.host == me.token } -> err("already-live")
            m.b("ceremony") && me.pair == null -> err("not-paired")
            else -> {
                val angels = (m.get("angels") as? JsonArray)?.mapNotNull { runCatching { it.asString }.getOrNull() }.orEmpty()
                val r = Room(hex(6), me.token, m.s("title").ifBlank { "Эфир" }, m.s("cover"), m.s("bcastType").ifBlank { "video" }, angels, m.b("ceremony"))
                rooms[r.id] = r
                emit(me.token, info(r, "broadcast-started"))
                confessions[me.token]?.let { emit(me.token, event("confess-history", "id" to r.id, "list" to it)) }
                sockets.keys.filter { it != me.token }.forEach { emit(it, info(r, "broadcast-live")) }
            }
        }
    }

    /** A frame about an open room [r]. */
    private fun onRoom(me: User, r: Room, type: String, m: JsonObject) {
        val t = me.token
        val to = m.s("to")
        val host = t == r.host
        val mod = host || t in r.angels
        val id = r.id
        val deny = { reason: String -> emit(t, event("broadcast-denied", "reason" to reason, "id" to id)) }
        val cerr = { reason: String -> emit(t, event("ceremony-error", "id" to id, "reason" to reason)) }
        if (t !in r.members() || type == "ghost-join") return when (type) {
            "broadcast-join", "red-enter-pin", "red-enter-pay" -> when {
                !r.red || t in r.passed || type == "broadcast-join" -> join(me, r)
                type == "red-enter-pin" -> when {
                    (r.locked[t] ?: 0L) > now() -> deny("red-locked")
                    m.s("pin") != users[r.host]?.pin -> {
                        // three wrong PINs lock the door for this user for 5 minutes
                        r.pinFails[t] = (r.pinFails[t] ?: 0) + 1
                        if (r.pinFails[t]!! < 3) deny("red-bad-pin") else { r.pinFails.remove(t); r.locked[t] = now() + 5 * 60_000; deny("red-locked") }
                    }
                    else -> { r.passed += t; join(me, r) }
                }
                !fresh(me, m.s("key")) -> Unit
                !pay(me, r, 20_000, "red", "Вход в красную комнату") -> deny("red-no-funds")
                else -> { r.passed += t; join(me, r) }
            }
            "ghost-join" -> when {
                host || t in r.ghosts -> Unit
                r.red && t !in r.passed && t !in r.viewers -> deny("red-door")
                !pay(me, r, 10, "ghost", "Тайный вход") -> emit(t, event("ghost-error", "id" to id, "reason" to "insufficient"))
                else -> {
                    val stamp = nextTs()
                    r.guests.remove(t)?.let { room(r, event("multichat-guest-left", "id" to id, "token" to t)) }
                    if (r.viewers.remove(t)) viewers(r)
                    r.ghosts[t] = stamp
                    emit(t, info(r, "ghost-joined"))
                    emit(t, event("broadcast-chat-history", "id" to id, "list" to r.chat))
                    r.publishers().forEach { emit(it, event("broadcast-viewer-join", "id" to id, "token" to t)) }
                    ghostCount(r); ghostTick(r, t, stamp)
                }
            }
            "confess-send" -> emit(t, event("confess-error", "id" to id, "reason" to "not-in-room"))
            else -> Unit
        }
        when (type) {
            "broadcast-join" -> if (!host) join(me, r)
            "broadcast-leave" -> leave(t, r)
            "broadcast-end" -> if (host) endRoom(r)
            "broadcast-update" -> if (host) {
                r.title = m.s("title"); r.cover = m.s("cover")
                sockets.keys.forEach { emit(it, event("broadcast-info-update", "id" to id, "title" to r.title, "cover" to r.cover)) }
            }
            // WebRTC signalling between members; an answer to the host's offer names no receiver
            "broadcast-offer", "broadcast-answer", "broadcast-ice", "speaker-offer", "speaker-answer", "speaker-ice" -> {
                val dest = if (type == "broadcast-answer") r.host else to
                if (dest in r.members()) {
                    m.remove("to"); m.addProperty("from", t)
                    if (type == "broadcast-offer") m.addProperty("host", r.host)
                    emit(dest, m)
                }
            }
            "broadcast-chat" -> m.s("text").trim().take(500).takeIf { it.isNotEmpty() }?.let {
                val msg = mapOf("from" to t, "fromName" to me.name, "text" to it, "ts" to nextTs())
                r.chat += msg
                if (r.chat.size > 200) r.chat.removeAt(0)
                room(r, event("broadcast-chat", "id" to id, *msg.toList().toTypedArray()))
            }
            // the red door's PIN is the host's own account PIN
            "broadcast-red" -> if (host && me.official) {
                if (m.b("on") && me.pin == null) deny("no-pin")
                else {
                    r.red = m.b("on")
                    r.passed += r.viewers + r.ghosts.keys // those inside stay in
                    room(r, event("broadcast-red", "id" to id, "red" to r.red))
                }
            }
            "confess-send" -> {
                val text = m.s("text").trim().take(300)
                val err = { reason: String -> emit(t, event("confess-error", "id" to id, "reason" to reason)) }
                when {
                    host -> err("self")
                    text.isEmpty() -> err("empty")
                    !fresh(me, m.s("key")) -> err("duplicate")
                    !pay(me, r, 100, "confess", "Исповедь") -> err("insufficient")
                    else -> {
                        val c = mapOf("text" to text, "ts" to nextTs())
                        confessions.getOrPut(r.host) { ArrayList() }.apply { add(c); if (size > 100) removeAt(0) }
                        // anonymous to the host; the echo tells the sender it went
                        listOf(r.host, t).forEach { emit(it, event("confess", "id" to id, *c.toList().toTypedArray())) }
                    }
                }
            }
            "ghost-leave" -> if (t in r.ghosts) unghost(r, t)
            "gift-send" -> {
                val g = home.getAsJsonArray("gifts").map { it.asJsonObject }.find { it.s("id") == m.s("gift") }
                val err = { reason: String -> emit(t, event("gift-error", "id" to id, "reason" to reason)) }
                when {
                    g == null || host -> err("bad-gift")
                    now() - me.lastGift < 300 -> err("flood")
                    !fresh(me, m.s("key")) -> Unit
                    !pay(me, r, g.l("price").toInt(), "gift", "Подарок «${g.s("name")}»") -> err("insufficient")
                    else -> {
                        me.lastGift = now()
                        room(r, event("gift", "id" to id, "from" to t, "fromName" to me.name, "gift" to g.s("id"),
                            "price" to g.l("price"), "monthSum" to earned(users.getValue(r.host))))
                    }
                }
            }
            // ── seats (multi and audio rooms, seats 1..8; take-seat 0 = any free seat) ──
            "multichat-request" -> if (r.bcastType != "video" && t !in r.guests)
                (listOf(r.host) + r.angels).forEach { emit(it, event("multichat-request", "id" to id, "from" to t, "fromName" to me.name)) }
            "multichat-approve" -> if (mod) users[to]?.let { seat(it, r, 0) }
            "multichat-take-seat" -> if (r.bcastType != "video") seat(me, r, m.l("seat").toInt())
            "multichat-deny" -> if (mod) emit(to, event("multichat-denied", "id" to id, "reason" to "denied"))
            "multichat-kick" -> if (mod && r.guests.remove(to) != null) room(r, event("multichat-guest-kicked", "id" to id, "token" to to))
            "multichat-leave" -> if (r.guests.remove(t) != null) (r.members() - t).forEach { emit(it, event("multichat-guest-left", "id" to id, "token" to t)) }
            "multichat-mute" -> if (mod) r.guests[to]?.let { g ->
                val kind = m.s("kind").ifEmpty { "mic" }
                if (m.b("value")) g.muted += kind else g.muted -= kind
                room(r, event("multichat-muted", "id" to id, "token" to to, "kind" to kind, "value" to m.b("value")))
            }
            // ── ceremony: the host and their partner; each signature costs 500 ──
            "ceremony-step" -> if (host && r.ceremony) room(r, event("ceremony-step", "id" to id, "step" to m.l("step")))
            "ceremony-nick", "ceremony-sign", "ceremony-video" -> if (r.ceremony) when {
                me.pair == null || (!host && me.pair != r.host) -> cerr("not-paired")
                type == "ceremony-video" -> { cert(me).videos[t] = m.s("url"); room(r, event("ceremony-video", "id" to id)) }
                type == "ceremony-nick" -> {
                    val n = m.s("nick").trim()
                    if (n.length !in 2..40 || nickTaken(n, null) || certs.values.any { it.nick.equals(n, true) && it !== cert(me) }) cerr("bad-nick")
                    else { r.nick = n; room(r, event("ceremony-nick", "id" to id, "nick" to n)); ceremonyDone(r, me) }
                }
                t in r.signed -> Unit
                !tx(me, "debit_ceremony", -500, me.pair!!, "Церемония") -> cerr("insufficient")
                else -> {
                    r.signed += t; cert(me).signs[t] = m.get("strokes")
                    emit(me.pair!!, event("ceremony-signed", "id" to id))
                    ceremonyDone(r, me)
                }
            }
        }
    }

    private fun join(u: User, r: Room) {
        val t = u.token
        if (r.red && t !in r.passed && t !in r.viewers && t !in r.ghosts) return emit(t, event("broadcast-denied", "reason" to "red-door", "id" to r.id))
        r.ghosts.remove(t)?.let { ghostCount(r) }
        val fresh = r.viewers.add(t)
        users[r.host]?.followers?.computeIfPresent(t) { _, _ -> now() }
        emit(t, info(r, "broadcast-joined"))
        emit(t, event("broadcast-chat-history", "id" to r.id, "list" to r.chat))
        r.publishers().forEach { emit(it, event("broadcast-viewer-join", "id" to r.id, "token" to t)) }
        if (fresh) viewers(r)
    }

    private fun leave(t: String, r: Room) {
        val guest = r.guests.remove(t) != null
        val seen = r.viewers.remove(t)
        val ghost = r.ghosts.remove(t) != null
        if (guest) room(r, event("multichat-guest-left", "id" to r.id, "token" to t))
        if (seen || ghost) r.publishers().forEach { emit(it, event("broadcast-viewer-leave", "id" to r.id, "token" to t)) }
        if (seen) viewers(r)
        if (ghost) ghostCount(r)
    }

    private fun endRoom(r: Room) {
        rooms.remove(r.id)
        (r.members() - r.host).forEach { emit(it, event("broadcast-host-ended", "id" to r.id)) }
        emit(r.host, event("broadcast-ended", "id" to r.id))
    }

    /** Seats [u] (a viewer) at [want], or moves a guest there. */
    private fun seat(u: User, r: Room, want: Int) {
        val t = u.token
        if (t !in r.viewers) return
        val taken = r.guests.values.filter { it.token != t }.map { it.seat }
        val free = (1..8).firstOrNull { it !in taken }
        val g = r.guests[t]
        val deny = { reason: String -> emit(t, event("multichat-denied", "id" to r.id, "reason" to reason)) }
        when {
            want !in 0..8 -> deny("bad-seat")
            want in taken -> deny("taken")
            g != null -> if (want != 0 && want != g.seat) { g.seat = want; room(r, event("multichat-guest-moved", "id" to r.id, "token" to t, "seat" to want)) }
            free == null -> deny("full")
            else -> {
                val ng = Guest(t, u.name, if (want == 0) free else want)
                r.guests[t] = ng
                val audience = r.viewers + r.ghosts.keys - r.guests.keys
                emit(t, event("multichat-approved", "id" to r.id, "speakers" to r.publishers() - t, "audience" to r.viewers - r.guests.keys, "seat" to ng.seat))
                (r.members() - t).forEach { emit(it, event("multichat-guest-joined", "id" to r.id, "token" to t, "name" to u.name, "seat" to ng.seat)) }
                // the new guest publishes to the audience already there, as the host does
                audience.forEach { emit(t, event("broadcast-viewer-join", "id" to r.id, "token" to it)) }
            }
        }
    }

    private fun ceremonyDone(r: Room, me: User) {
        val h = users.getValue(r.host)
        if (r.done || r.nick.isEmpty() || h.pair == null || !r.signed.containsAll(listOf(h.token, h.pair!!))) return
        r.done = true
        val c = cert(me).also { it.nick = r.nick; it.at = now(); it.certUrl = "/cert/${hex(8)}.png" }
        room(r, event("ceremony-done", "id" to r.id, "nick" to c.nick, "certUrl" to c.certUrl))
    }

    /** A ghost pays 10 a minute; when money runs out they watch openly. */
    private fun ghostTick(r: Room, t: String, stamp: Long) {
        timer.schedule({
            synchronized(lock) {
                if (rooms[r.id] !== r || r.ghosts[t] != stamp) return@synchronized
                if (pay(users.getValue(t), r, 10, "ghost", "Тайный вход")) ghostTick(r, t, stamp)
                else { emit(t, event("ghost-end", "id" to r.id, "reason" to "insufficient")); unghost(r, t) }
            }
        }, 60, TimeUnit.SECONDS)
    }

    private fun unghost(r: Room, t: String) { r.ghosts.remove(t); r.viewers += t; viewers(r); ghostCount(r) }
    private fun ghostCount(r: Room) = emit(r.host, event("ghost-count", "id" to r.id, "count" to r.ghosts.size))
    private fun viewers(r: Room) = room(r, event("broadcast-viewers", "id" to r.id, "viewers" to r.viewers.size))
    private fun room(r: Room, e: JsonObject) = r.members().forEach { emit(it, e) }
    private fun info(r: Room) = mapOf(
        "id" to r.id, "host" to r.host, "hostName" to users[r.host]?.name, "title" to r.title, "cover" to r.cover, "bcastType" to r.bcastType,
        "viewers" to r.viewers.size, "startedAt" to r.startedAt, "angels" to r.angels, "red" to r.red, "ceremony" to r.ceremony,
        "guests" to r.guests.values.map { mapOf("token" to it.token, "name" to it.name, "seat" to it.seat, "muted" to it.muted) },
        "hungerDone" to (users[r.host]?.let(::earned) ?: 0)
    )
    private fun info(r: Room, type: String) = event(type, *info(r).toList().toTypedArray())

    // ── wallet ──
    /** Books [amount] (negative: a charge) on [u]'s wallet unless it would go below 0; tells every device. */
    private fun tx(u: User, kind: String, amount: Int, other: String, text: String, actor: String = u.token): Boolean {
        if (u.balance + amount < 0) return false
        u.balance += amount
        val prev = ledger.lastOrNull()?.hash ?: ""
        val t = Tx(ledger.size + 1, now(), u.token, kind, amount, u.balance, other, text, actor, prev)
        t.hash = MessageDigest.getInstance("SHA-256").digest("$prev|${t.seq}|${t.ts}|${t.token}|$kind|$amount|${t.bal}|$other|$text|$actor".toByteArray())
            .joinToString("") { "%02x".format(it) }
        ledger += t
        emit(u.token, event("wallet-update", "balance" to u.balance))
        return true
    }

    /** [u] pays [price] to the host of [r] (gifts, red door, confessions, ghost minutes: the host's income). */
    private fun pay(u: User, r: Room, price: Int, what: String, text: String) =
        tx(u, "debit_$what", -price, r.host, text).also { if (it) tx(users.getValue(r.host), "credit_client", price, u.token, text, u.token) }

    private fun earned(u: User) = month(now()).let { mo -> ledger.filter { it.token == u.token && it.kind == "credit_client" && month(it.ts) == mo }.sumOf { it.amount } }
    private fun fresh(u: User, key: String) = key.isEmpty() || u.keys.putIfAbsent(key, true) == null
    private fun once(u: User, b: JsonObject, f: () -> Any): Any = b.s("key").let { k -> u.keys[k] ?: f().also { if (k.isNotEmpty()) u.keys[k] = it } }

    private fun official(me: User, to: User, months: Int): Map<String, Any?> {
        if (months !in 1..12) fail(400, "bad-months")
        val price = home.get("officialPrice").asInt * months
        if (!tx(me, "debit_official", -price, to.token, "Официальный статус: $months мес." + if (to !== me) " для ${to.name}" else "")) fail(400, "insufficient")
        to.officialUntil = maxOf(now(), to.officialUntil) + months * 30 * DAY
        return mapOf("ok" to true, "price" to price, "months" to months, "expiresAt" to iso(to.officialUntil), "balance" to me.balance)
    }

    private fun cert(me: User) = certs.getOrPut(key(me.token, me.pair ?: fail(400, "not-paired"))) { Cert() }
    /** The certificate can be ordered for 30 days after the ceremony. */
    private fun daysLeft(c: Cert) = if (c.at == 0L) 0L else maxOf(0L, 30 - (now() - c.at) / DAY)

    private fun endCall(t: String) {
        val p = calls.remove(t) ?: return
        calls.remove(p); offers.remove(p); offers.remove(t)
        answered.remove(p); answered.remove(t)?.let { at -> listOf(t, p).forEach { talked.merge(it + "|" + day(at), now() - at, Long::plus) } }
    }

    private fun callTime(t: String) = talked[t + "|" + day(now())] ?: 0L

    private fun dropConn(c: Conn) {
        sockets[c.token]?.remove(c)
        if (online(c.token)) return
        sockets.remove(c.token)
        users[c.token]?.lastSeen = now()
        calls[c.token]?.let { p -> endCall(c.token); emit(p, event("call-end", "from" to c.token, "reason" to "network")) }
        rooms.values.toList().forEach { if (it.host == c.token) endRoom(it) else leave(c.token, it) }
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
        "token" to u.token, "nickname" to u.nickname, "fio" to u.fio, "hasAvatar" to (u.avatar != null), "official" to u.official,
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
    private fun emit(t: String, e: JsonObject) { e.toString().let { f -> sockets[t]?.forEach { it.ws.send(f) } } }
    private fun both(a: String, b: String, e: JsonObject) { emit(a, e); if (b != a) emit(b, e) }
    private fun event(type: String, vararg kv: Pair<String, Any?>) =
        JsonObject().apply { addProperty("type", type); gson.toJsonTree(mapOf(*kv)).asJsonObject.entrySet().forEach { (k, v) -> add(k, v) } }

    /** The certificate picture a finished ceremony names: a plain cream sheet (the real server draws the pair's certificate). */
    private val certPicture by lazy {
        val sheet = BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 300, 200, IntArray(300 * 200) { 0xF3E3C0 }, 0, 300) }
        ByteArrayOutputStream().also { ImageIO.write(sheet, "png", it) }.toByteArray()
    }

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
        private const val DAY = 86_400_000L
        private fun month(ms: Long) = Instant.ofEpochMilli(ms).toString().take(7)
        private fun day(ms: Long) = Instant.ofEpochMilli(ms).toString().take(10)
        private const val CALL_LIMIT = 10 * 60_000L // a day, for accounts without official status
        private fun norm(p: String) = p.filter(Char::isDigit).takeLast(10)
        private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    }
}
