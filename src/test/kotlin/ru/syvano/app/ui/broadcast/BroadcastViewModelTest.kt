/*
 * Tests the broadcast view model with the app's own socket client, HTTP API and in-memory Room
 * database against a stub server started fresh for each test. Other users are plain OkHttp sockets
 * wrapped in Peer. viewModel signs a user in, waits for the socket to be ready and for the view
 * model to learn its token. Peer sends raw JSON frames and takes the frames it receives by type.
 * The tests cover hosting a multi room with seat requests and the official-only red door, a kicked
 * guest, a gift without funds, a PIN-locked red room and ghost viewing.
 */
package ru.syvano.app.ui.broadcast

import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Collections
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
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.waitUntil
import ru.syvano.app.webrtc.BroadcastRTCManager
import ru.syvano.app.webrtc.addFrontCamera
import stubs.server.StubServer

/** The broadcast view model against the in-process server; the other side is a raw socket. */
@RunWith(RobolectricTestRunner::class)
class BroadcastViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var prefs: PrefsManager
    /**
     * Every client opened by viewModel, kept so tearDown can disconnect each one before the server
     * stops.
     */
    private val sockets = ArrayList<WebSocketClient>()

    @Before
    fun setUp() = runBlocking {
        server = TestServer.start()
        prefs = PrefsManager(app)
        prefs.clearAll()
    }

    @After
    fun tearDown() {
        // Sockets are disconnected first, so none is still talking to the server when it shuts
        // down.
        sockets.forEach { it.disconnect() }
        server.shutdown()
    }

    /** The signed-in user's view model, on the app's own socket and HTTP stack. */
    private fun viewModel(token: String): BroadcastViewModel {
        val sid = server.login(token)
        // The socket and the API both take prefs, so the session is saved before either is built.
        runBlocking { prefs.saveSession(sid, token, "", "client") }
        val ws = WebSocketClient(prefs, app).also { sockets += it }
        ws.connect(token, sid)
        // ensureWsReady must return true, so the test fails at once if the socket never opens.
        runBlocking { assertTrue(ws.ensureWsReady()) }
        val api = TestServer.api(prefs)
        // Both repositories share one in-memory database.
        val db = Room.inMemoryDatabaseBuilder(app, MilanaDatabase::class.java).build()
        val vm = BroadcastViewModel(ws, BroadcastRTCManager(app), prefs, api, ChatRepository(api, prefs, db.chatDao()), ProfileRepository(api, prefs, db.profileDao()), app)
        // The view model learns the user token on its own; the view model is handed back only once
        // that token matches.
        waitUntil { vm.ui.value.myToken == token }
        return vm
    }

    /** Another user over a raw socket. */
    private inner class Peer(phone: String) {
        val token = server.addUser(phone, nickname = "peer$phone")
        val sid = server.login(token)
        /**
         * Frames arrive on OkHttp's reader thread, so the list is synchronized and read under its
         * lock.
         */
        val frames: MutableList<JsonObject> = Collections.synchronizedList(ArrayList())
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(server.wsUrl + "?sid=" + sid).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { frames += JsonParser.parseString(text).asJsonObject }
            })
        /**
         * Gson turns the pairs into one JSON object; e.g. send("type" to "broadcast-join", "id" to
         * id) sends {"type":"broadcast-join","id":...}.
         */
        fun send(vararg p: Pair<String, Any>) = ws.send(Gson().toJson(mapOf(*p)))
        /**
         * Waits for a frame of the type, then removes and returns the earliest one, so a later
         * call for the same type gets the next frame.
         */
        fun next(type: String): JsonObject {
            waitUntil { synchronized(frames) { frames.any { it["type"].asString == type } } }
            // Finding and removing under one lock keeps the reader thread from changing the list
            // in between.
            return synchronized(frames) { frames.first { it["type"].asString == type }.also { frames.remove(it) } }
        }
        fun startRoom(type: String): String {
            // The room is started only after the server's ready frame, and the broadcast-started
            // reply carries the room id.
            next("ready")
            send("type" to "broadcast-start", "title" to "Эфир", "bcastType" to type)
            return next("broadcast-started")["id"].asString
        }
    }

    /**
     * Fetches the room list and joins its room; single fails if more than one room is listed.
     */
    private fun BroadcastViewModel.joinTheOnlyRoom() {
        fetchList()
        waitUntil { ui.value.list.isNotEmpty() }
        join(ui.value.list.single())
    }

    @Test
    fun hostingAMultiRoomPutsTheHostInSeatModeAndAViewersRequestReachesThePendingList() {
        val me = server.addUser("+79000000001")
        val vm = viewModel(me)
        // no camera yet: the room does not start, and the microphone is let go again
        vm.startBroadcast(BroadcastViewModel.MODE_MULTI, "Вечер")
        waitUntil { vm.ui.value.error != null }
        assertEquals("Не удалось запустить камеру", vm.ui.value.error)
        // The failed start must also leave no host audio held.
        assertFalse(vm.rtc.hasHostAudio)
        // With a front camera added, the same call succeeds.
        addFrontCamera(app)
        vm.startBroadcast(BroadcastViewModel.MODE_MULTI, "Вечер")
        waitUntil { vm.ui.value.hosting }
        assertEquals("multi", vm.ui.value.bcastMode)
        // Multi mode puts the host in seat mode with the right to moderate.
        assertTrue(vm.isSeatMode() && vm.canModerate())
        val id = vm.ui.value.currentId!!

        val viewer = Peer("+79000000002")
        viewer.send("type" to "broadcast-join", "id" to id)
        viewer.next("broadcast-joined")
        // The viewer's join must raise the host's viewer count to one.
        waitUntil { vm.ui.value.viewerCount == 1 }
        viewer.send("type" to "multichat-request", "id" to id)
        waitUntil { vm.ui.value.pendingRequests.isNotEmpty() }
        assertEquals(viewer.token, vm.ui.value.pendingRequests.single().from)
        vm.approveGuest(viewer.token)
        // Approving gives the viewer seat 1, and once the guest is seated the request leaves the
        // pending list.
        assertEquals(1, viewer.next("multichat-approved")["seat"].asInt)
        waitUntil { vm.ui.value.guestList.any { it.token == viewer.token && it.seat == 1 } }
        assertTrue(vm.ui.value.pendingRequests.isEmpty())

        // the red door is for official hosts only: refused here, then sent once official
        vm.toggleRed()
        assertEquals("Только для официальных аккаунтов", vm.ui.value.error)
        server.credit(me, 3000)
        // Official status is bought on the server over HTTP, but the view model's isOfficial
        // follows the saved prefs flag further down.
        server.call(server.login(me), "POST", "api/wallet/buy-official", """{"months":1,"key":"k1"}""")
        // A chat message sent before the status change gives one reduced event to count
        // afterwards.
        viewer.send("type" to "broadcast-chat", "id" to id, "text" to "привет")
        waitUntil { vm.ui.value.chatMessages.isNotEmpty() }
        runBlocking { prefs.saveOfficial(true) }
        waitUntil { vm.ui.value.isOfficial }
        // the status change reduces no event a second time
        assertEquals(1, vm.ui.value.chatMessages.size)
        vm.toggleRed()
        // Once official, the red door is stopped by the missing PIN instead.
        waitUntil { vm.ui.value.error == "Сначала задай PIN в настройках профиля" }
    }

    @Test
    fun aGuestKickedByTheHostIsBackAmongTheViewers() {
        val host = Peer("+79000000003")
        // The host opens an audio room from a raw socket, and the user under test then joins it.
        val id = host.startRoom("audio")
        val vm = viewModel(server.addUser("+79000000004"))
        vm.joinTheOnlyRoom()
        waitUntil { vm.ui.value.watching }
        vm.takeSeat()
        waitUntil { vm.ui.value.amGuest }
        // Taking a seat must give seat 1.
        assertEquals(1, vm.ui.value.mySeat)

        // The kick is addressed to the view model's own token.
        host.send("type" to "multichat-kick", "id" to id, "to" to vm.ui.value.myToken)
        waitUntil { !vm.ui.value.amGuest }
        assertEquals("Вас убрали из эфира", vm.ui.value.error)
        // After the kick the seat is 0 and the user is still watching.
        assertEquals(0, vm.ui.value.mySeat)
        assertTrue(vm.ui.value.watching)
    }

    @Test
    fun aGiftTheSenderCannotPayForComesBackAsAnErrorAndLeavesTheBalance() {
        val host = Peer("+79000000005")
        host.startRoom("video")
        val me = server.addUser("+79000000006")
        val vm = viewModel(me)
        vm.joinTheOnlyRoom()
        waitUntil { vm.ui.value.watching }
        // At a zero balance the rose is refused with an error, and nothing enters the gift feed.
        vm.sendGift("rose")
        waitUntil { vm.ui.value.error != null }
        assertEquals("Не хватает грехов — пополни кошелёк", vm.ui.value.error)
        assertTrue(vm.ui.value.giftFeed.isEmpty())

        server.credit(me, 15)
        // The credit of 15 must show in the balance before the second try.
        waitUntil { vm.ui.value.balance == 15 }
        vm.sendGift("rose")
        assertEquals("rose", host.next("gift")["gift"].asString)
        // The host receives the gift frame, and the sender's balance falls from 15 to 5, so a rose
        // costs 10.
        waitUntil { vm.ui.value.giftFeed.isNotEmpty() && vm.ui.value.balance == 5 }
    }

    @Test
    fun aRedRoomRefusesAWrongPinAndOpensToTheHostsPin() {
        val host = Peer("+79000000007")
        // The host sets PIN 4321 and buys official status, the two things a red room was refused
        // for in the first test.
        server.call(host.sid, "POST", "api/client/pin", """{"pin":"4321"}""")
        server.credit(host.token, 3000)
        server.call(host.sid, "POST", "api/wallet/buy-official", """{"months":1,"key":"k1"}""")
        val id = host.startRoom("video")
        host.send("type" to "broadcast-red", "id" to id, "on" to true)
        // Waiting for the server's broadcast-red answer makes the room red before the viewer
        // joins.
        host.next("broadcast-red")

        val vm = viewModel(server.addUser("+79000000008"))
        vm.joinTheOnlyRoom()
        // Joining a red room opens the PIN door, not the stream.
        waitUntil { vm.ui.value.redDoor }
        vm.redPin("0000")
        waitUntil { vm.ui.value.redPinError != null }
        assertEquals("Неверный PIN", vm.ui.value.redPinError)
        // A wrong PIN leaves the viewer outside.
        assertFalse(vm.ui.value.watching)
        vm.redPin("4321")
        waitUntil { vm.ui.value.watching }
        // The right PIN lets the viewer in, and the host sees one viewer.
        assertEquals(1, host.next("broadcast-viewers")["viewers"].asInt)
    }

    @Test
    fun aGhostIsNotCountedAsAViewer() {
        val host = Peer("+79000000009")
        host.startRoom("video")
        val me = server.addUser("+79000000010")
        // The 100 in the wallet pays for ghost mode.
        server.credit(me, 100)
        val vm = viewModel(me)
        vm.joinTheOnlyRoom()
        waitUntil { vm.ui.value.watching }
        assertEquals(1, host.next("broadcast-viewers")["viewers"].asInt)

        vm.switchToGhost()
        waitUntil { vm.ui.value.ghostMode }
        // Switching to ghost drops the viewer count to 0, and the host gets a ghost count of 1
        // instead.
        assertEquals(0, host.next("broadcast-viewers")["viewers"].asInt)
        assertEquals(1, host.next("ghost-count")["count"].asInt)
        // Ghost mode costs 10: the balance goes from 100 to 90.
        waitUntil { vm.ui.value.balance == 90 }
    }
}
