/*
 * Tests WebSocketClient against the StubServer's socket and, in one case, a MockWebServer. A
 * collector coroutine copies ws.events into an unbounded channel. next<T>() reads from that
 * channel, skipping other event types, until a T arrives or 10 seconds pass. The cases cover the
 * ready handshake, incoming call offers and their notification, a stale socket's close after
 * reconnecting, a late ready frame after disconnect, and growing reconnect delays.
 */
package ru.syvano.app.data.ws

import android.app.NotificationManager
import android.content.Context
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.syvano.app.TestServer
import ru.syvano.app.di.NetworkModule
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.waitUntil
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var ws: WebSocketClient
    /**
     * UNLIMITED means the collector's send never suspends, so no event is lost while the test
     * thread is busy between next calls.
     */
    private val events = Channel<WsEvent>(Channel.UNLIMITED)

    @Before
    fun setUp() {
        server = TestServer.start()
        ws = WebSocketClient(PrefsManager(app), app)
    }

    @After
    fun tearDown() {
        ws.disconnect()
        server.shutdown()
    }

    /**
     * Events of other types are consumed and dropped, so a later next call cannot see them.
     */
    private suspend inline fun <reified T : WsEvent> next(): T = withTimeout(10_000) {
        var e = events.receive()
        while (e !is T) e = events.receive()
        e
    }

    @Test
    fun connectsWithTheSidAndKeepsAnIncomingCallOfferForTheCallScreen() = runBlocking {
        val me = server.addUser("+79000000001")
        val peer = server.addUser("+79000000002", nickname = "bob")
        // The collector and the pending-call reader are started before connect, ahead of the
        // events they wait for.
        val collector = launch(Dispatchers.IO) { ws.events.collect { events.send(it) } }
        val pending = async(Dispatchers.IO) { ws.pendingIncomingCall.first() }
        ws.connect(me, server.login(me))
        assertEquals(WsEvent.Ready("client", me), next<WsEvent.Ready>())

        // The peer is a plain OkHttp socket signed in through the sid query parameter. Its
        // listener ignores everything, because only what it sends matters here.
        val peerWs = OkHttpClient().newWebSocket(
            Request.Builder().url(server.wsUrl + "?sid=" + server.login(peer)).build(), object : WebSocketListener() {})
        peerWs.send("""{"type":"call-offer","to":"$me","offer":"v=0 offer","callType":"video"}""")
        assertEquals(WsEvent.CallOffer(peer, "v=0 offer", "video"), next<WsEvent.CallOffer>())
        assertEquals(WebSocketClient.PendingIncomingCall(peer, "video"), withTimeout(10_000) { pending.await() })
        // taken once, and only by its own caller
        assertNull(ws.takeIncomingOffer(me))
        assertEquals("v=0 offer", ws.takeIncomingOffer(peer))
        assertNull(ws.takeIncomingOffer(peer))
        // the app is not on screen: the call rings as a notification named after the caller
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitUntil { shadowOf(nm).allNotifications.isNotEmpty() }
        val shown = shadowOf(nm).allNotifications.single()
        assertEquals("bob", shown.extras.getCharSequence("android.title").toString())

        peerWs.send("""{"type":"call-end","to":"$me"}""")
        assertEquals(peer, next<WsEvent.CallEnd>().from)
        // This is checked right after the CallEnd event with no wait, so the notification is gone
        // by the time the event is delivered.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        peerWs.close(1000, null)
        collector.cancel()
    }

    @Test
    fun aDisconnectFollowedByAConnectKeepsTheNewSocket() = runBlocking {
        val me = server.addUser("+79000000001")
        val sid = server.login(me)
        val collector = launch(Dispatchers.IO) { ws.events.collect { events.send(it) } }
        ws.connect(me, sid)
        next<WsEvent.Ready>()
        ws.disconnect()
        ws.connect(me, sid)
        next<WsEvent.Ready>()
        // the old socket's close comes in after this, and the reconnect it would schedule after 500 ms
        Thread.sleep(1500)
        collector.cancel()
        // tryReceive drains what is left without waiting. Any Disconnected or Ready found there
        // would mean the old socket's close touched the new connection.
        val after = generateSequence { events.tryReceive().getOrNull() }.toList()
        assertEquals(emptyList<WsEvent>(), after.filter { it is WsEvent.Disconnected || it is WsEvent.Ready })
        assertTrue(ws.isReady)
    }

    @Test
    fun aReadyFrameOfADisconnectedSocketLeavesTheClientDisconnected() {
        MockWebServer().use { mock ->
            // the server's "ready" comes in after the app has closed the socket
            mock.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.send("""{"type":"ready","role":"client","token":"token"}""")
                    webSocket.close(1000, null)
                }
            }))
            // Pointing the server setting at the mock sends connect there instead of to the
            // StubServer. The mock's listener replies with ready only while the socket is closing.
            System.setProperty(NetworkModule.SERVER_PROPERTY, mock.url("/").toString())
            ws.connect("token", "sid")
            waitUntil { ws.isConnected }
            ws.disconnect()
            // The half second gives the late ready frame time to arrive before isConnected is
            // checked.
            Thread.sleep(500)
            assertFalse(ws.isConnected)
        }
    }

    @Test
    fun reconnectWaitsLongerAfterEachFailedAttempt() = runBlocking {
        // Binding port 0 and closing the socket at once yields a local port with no listener, so
        // every attempt fails and emits Disconnected.
        val deadPort = ServerSocket(0).use { it.localPort }
        System.setProperty(NetworkModule.SERVER_PROPERTY, "http://127.0.0.1:$deadPort")
        val collector = launch(Dispatchers.IO) { ws.events.collect { events.send(it) } }
        ws.connect("token", "sid")
        // Four timestamps, each taken when a Disconnected arrives, give three gaps.
        val at = List(4) { next<WsEvent.Disconnected>(); System.currentTimeMillis() }
        ws.disconnect()
        collector.cancel()
        val gaps = at.zipWithNext { a, b -> b - a }
        // 500 ms, then 1 s, then 2 s
        assertTrue("$gaps", gaps[0] >= 450 && gaps[1] >= gaps[0] * 3 / 2 && gaps[2] >= gaps[1] * 3 / 2)
    }
}
