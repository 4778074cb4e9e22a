// The other side of a call, played by the test: a user of the stand-in server on a raw socket with a
// WebRTCManager of its own. Its frames are handled on the main looper, as the app's own callbacks are.
package ru.syvano.app.jobs

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.RuntimeEnvironment
import ru.syvano.app.waitUntil
import ru.syvano.app.webrtc.WebRTCManager
import stubs.server.StubServer

/**
 * [me] is the app user's token. Every frame this peer sends is addressed to it.
 */
class CallPeer(server: StubServer, phone: String, val nick: String, val me: String) {
    val token = server.addUser(phone, nickname = nick)
    val sid = server.login(token)
    val rtc = WebRTCManager(RuntimeEnvironment.getApplication())
    /** Every frame's type, in order of arrival; ICE frames left out. */
    val seen: MutableList<String> = Collections.synchronizedList(ArrayList())
    val frames: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())
    /** What arrived over the call's data channel. */
    val data: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Unconfined runs the collector on whichever thread emits, so data grows as soon as a message
     * arrives.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    private var offer: String? = null
    private val main = Handler(Looper.getMainLooper())
    private val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(server.wsUrl + "?sid=" + sid).build(),
        object : WebSocketListener() {
            // OkHttp calls this on its own thread. Posting moves the handling and the WebRTC calls
            // onto the main looper.
            override fun onMessage(webSocket: WebSocket, text: String) { main.post { handle(JsonParser.parseString(text).asJsonObject) } }
        })

    init {
        rtc.initialize(offerReady = { send("call-offer", "offer" to it, "callType" to "audio") },
            answerReady = { send("call-answer", "answer" to it) },
            iceCandidate = { send("call-ice", "candidate" to it) },
            mediaAnswerReady = { send("call-media", "answer" to it) }, callEnded = {})
        scope.launch { rtc.dataFlow.collect { data += it } }
        // Construction blocks until the server says "ready", for up to 20 seconds, so a new peer
        // can already send and receive.
        await("ready")
    }

    fun send(type: String, vararg kv: Pair<String, String>) =
        ws.send(JsonObject().apply { addProperty("type", type); addProperty("to", me); kv.forEach { addProperty(it.first, it.second) } }.toString())

    private fun handle(f: JsonObject) {
        val type = f["type"].asString
        if (type != "call-ice") { seen += type; frames += f }
        when (type) {
            "call-offer" -> offer = f["offer"].asString
            "call-answer" -> rtc.handleAnswer(f["answer"].asString)
            "call-media" -> if (f.has("offer")) rtc.handleOffer(f["offer"].asString, media = true)
            "call-ice" -> JsonParser.parseString(f["candidate"].asString).asJsonObject.let {
                rtc.handleIceCandidate(it["sdpMid"].asString, it["sdpMLineIndex"].asInt, it["candidate"].asString)
            }
        }
    }

    fun await(type: String) = waitUntil(20_000) { type in seen }

    /** Answers the call-offer that rang. */
    fun answer() = rtc.handleOffer(offer!!)

    fun call() = rtc.startCall(isVideo = false)

    /** Ends the call from this side, with [reason] as the server would give it. */
    fun hangUp(reason: String) { send("call-end", "reason" to reason); rtc.close() }

    /** videoOn of each media offer received. */
    fun videoOffers() = synchronized(frames) { frames.filter { it["type"].asString == "call-media" && it.has("offer") }.map { it["videoOn"].asBoolean } }

    /**
     * 1000 is the WebSocket close code for a normal closure.
     */
    fun close() { scope.cancel(); ws.close(1000, null); rtc.dispose() }
}
