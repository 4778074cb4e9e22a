/*
 * Drives CallViewModel through real calls against the in-process stub server. The peer bob is
 * played by a bare OkHttp socket plus a second WebRTCManager, whose callbacks turn every SDP and
 * ICE candidate into a frame addressed to me. The socket thread only queues incoming frames on
 * bobGot. They reach bobRtc only when a wait condition calls bobHandles. So each test that calls
 * bob must call bobOnline first, and must pump bobHandles inside its waits, or the handshake
 * stalls.
 */
package ru.syvano.app.ui.calls

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.service.CallForegroundService
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.waitUntil
import ru.syvano.app.webrtc.addFrontCamera
import ru.syvano.app.webrtc.WebRTCManager
import stubs.server.StubServer

/** CallViewModel as the signed-in user; the peer is a raw socket with a WebRTCManager of its own. */
@RunWith(RobolectricTestRunner::class)
class CallViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var me: String
    private lateinit var bob: String
    private lateinit var ws: WebSocketClient
    private lateinit var vm: CallViewModel
    /**
     * Built at field initialisation, but its callbacks are attached only in setUp, and they need
     * bobWs to be open before bobRtc produces any SDP.
     */
    private val bobRtc = WebRTCManager(app)
    private var bobWs: WebSocket? = null
    /**
     * A concurrent queue because OkHttp's listener thread adds frames while bobHandles polls them
     * from the test thread.
     */
    private val bobGot = ConcurrentLinkedQueue<JsonObject>()
    /**
     * Frame types in the order bobHandles consumed them, including the initial "ready", which is
     * why the expected list in the first test starts with it.
     */
    private val bobSeen = mutableListOf<String>()
    /**
     * The videoOn flag of each call-media frame, in arrival order.
     */
    private val videoOffers = mutableListOf<Boolean>()

    @Before
    fun setUp() = runBlocking {
        server = TestServer.start()
        me = server.addUser("+79000000001")
        bob = server.addUser("+79000000002", nickname = "bob")
        val prefs = PrefsManager(app)
        // Clearing first leaves the session saved next as the only one in prefs.
        prefs.clearAll()
        prefs.saveSession(server.login(me), me, "", "client")
        ws = WebSocketClient(prefs, app)
        // The view model gets its own WebRTCManager, read back later through vm.webRTCManager for
        // its state and disposal.
        vm = CallViewModel(app, ws, prefs, TestServer.api(prefs), WebRTCManager(app))
        // Every offer bob makes is labelled callType audio. Each callback goes through bobSends,
        // so bobWs!! throws if bobRtc emits anything before bobOnline.
        bobRtc.initialize(offerReady = { bobSends("call-offer", "offer" to it, "callType" to "audio") },
            answerReady = { bobSends("call-answer", "answer" to it) },
            iceCandidate = { bobSends("call-ice", "candidate" to it) },
            mediaAnswerReady = { bobSends("call-media", "answer" to it) }, callEnded = {})
    }

    @After
    fun tearDown() {
        // Both sockets and both WebRTC managers are released before the server, so nothing is
        // still talking to it when it shuts down.
        bobWs?.close(1000, null)
        ws.disconnect()
        vm.webRTCManager.dispose()
        bobRtc.dispose()
        server.shutdown()
    }

    private fun bobOnline() {
        // Bob's session id goes in the query string. Every text frame is parsed as a JSON object
        // that has a "type".
        bobWs = OkHttpClient().newWebSocket(Request.Builder().url(server.wsUrl + "?sid=" + server.login(bob)).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { bobGot += JsonParser.parseString(text).asJsonObject }
            })
        // The "ready" frame is left in the queue and becomes the first entry of bobSeen once
        // bobHandles runs.
        waitUntil { bobGot.any { it["type"].asString == "ready" } }
    }

    private fun bobSends(type: String, vararg kv: Pair<String, String>) {
        // All values are added as string properties, so SDP and the candidate JSON travel as
        // strings inside the frame.
        val f = JsonObject().apply { addProperty("type", type); addProperty("to", me); kv.forEach { addProperty(it.first, it.second) } }
        bobWs!!.send(f.toString())
    }

    /** Bob's side of the signalling, on the main looper like the app's own callbacks. */
    private fun bobHandles() {
        // Consumes at most one frame per call and returns quietly when none is waiting, so wait
        // conditions must call it repeatedly.
        val f = bobGot.poll() ?: return
        bobSeen += f["type"].asString
        // Types not listed, such as "ready" and "call-end", are only recorded.
        when (f["type"].asString) {
            "call-offer" -> bobRtc.handleOffer(f["offer"].asString)
            "call-answer" -> bobRtc.handleAnswer(f["answer"].asString)
            "call-media" -> { videoOffers += f["videoOn"].asBoolean; bobRtc.handleOffer(f["offer"].asString, media = true) }
            "call-ice" -> JsonParser.parseString(f["candidate"].asString).asJsonObject.let {
                // The candidate is itself a JSON string nested in the frame, so it is parsed a
                // second time here.
                bobRtc.handleIceCandidate(it["sdpMid"].asString, it["sdpMLineIndex"].asInt, it["candidate"].asString)
            }
        }
    }

    /**
     * True only when both managers report connected, so neither side alone can satisfy the waits.
     */
    private fun connected() = vm.webRTCManager.state.value.isConnected && bobRtc.state.value.isConnected

    @Test
    fun anOutgoingCallConnectsAndHangingUpEndsItOnBothSides() {
        bobOnline()
        waitUntil { ws.isConnected }
        // tapped twice while the app's socket is down and connecting again: one call goes out
        ws.disconnect()
        // Two startCall calls made while the socket reconnects must together produce one offer and
        // one foreground service start.
        vm.startCall(bob, "audio")
        vm.startCall(bob, "audio")
        // bobHandles hands the offer to bobRtc, whose answer and ICE return through bobSends,
        // until both sides connect.
        waitUntil { bobHandles(); connected() }
        assertTrue(vm.callState.value.run { isActive && isOutgoing && peerToken == bob })
        // Drains Robolectric's queue of started services until it yields null, so a second start
        // of CallForegroundService would make the count 2.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }
        assertEquals(1, started.count { it == CallForegroundService::class.java.name })
        vm.endCall()
        waitUntil { bobHandles(); "call-end" in bobSeen }
        // ICE frames are filtered out because their number varies. Exactly one call-offer shows
        // the repeated startCall sent nothing more.
        assertEquals(listOf("ready", "call-offer", "call-end"), bobSeen.filter { it != "call-ice" })
        assertFalse(vm.callState.value.isActive)
        assertFalse(vm.webRTCManager.state.value.isConnected)
    }

    @Test
    fun anIncomingCallIsAcceptedTurnsVideoOnAndOffAndEndsWhenThePeerHangsUp() {
        bobOnline()
        waitUntil { ws.isConnected }
        // bobRtc's offerReady sends call-offer to me, which makes the view model ring as an
        // incoming call.
        bobRtc.startCall(isVideo = false)
        waitUntil { vm.callState.value.isRinging }
        assertTrue(vm.callState.value.isIncoming)
        vm.acceptCall()
        waitUntil { bobHandles(); connected() }
        assertFalse(vm.callState.value.isRinging)
        // camera on, then off: the second media offer waits for the answer to the first
        addFrontCamera(app)
        vm.toggleVideoOnCall()
        // Waiting for the first media offer before the second toggle keeps the two videoOn values
        // in a known order.
        waitUntil { bobHandles(); videoOffers.size == 1 }
        vm.toggleVideoOnCall()
        waitUntil { bobHandles(); videoOffers.size == 2 }
        assertEquals(listOf(true, false), videoOffers)
        // Bob hangs up with a raw frame, so the view model must end the call without endCall being
        // called.
        bobSends("call-end")
        waitUntil { !vm.callState.value.isActive }
        assertEquals("Звонок завершён", vm.callOutcome.value)
    }

    @Test
    fun aCallToAnOfflineOrBlockingPeerEndsWithItsReason() {
        // Bob never comes online in this test, so the first call gets the offline reason.
        vm.startCall(bob, "audio")
        waitUntil { vm.callOutcome.value.isNotEmpty() }
        assertEquals("Абонент не в сети, попробуйте позже", vm.callOutcome.value)
        assertFalse(vm.callState.value.isActive)

        // Bob blocks me through the server. He is still offline, so the blocked reason must win
        // over the offline one.
        server.call(server.login(bob), "POST", "api/blocked/$me", "{}")
        vm.startCall(bob, "audio")
        waitUntil { vm.callOutcome.value == "Вы заблокированы у этого пользователя" }
        assertFalse(vm.callState.value.isActive)
    }
}
