/*
 * Runs broadcast scenarios through the real app UI against a StubServer shared by the class. Other
 * users are Peer objects that speak the server's socket protocol directly. signIn resets prefs and
 * stores a fresh session before AppDriver starts the app, and pickMode changes the broadcast type
 * in the room settings before going live. The tests cover a host going live in video and audio
 * modes, a viewer watching and chatting until the host ends, a host seating, muting and kicking a
 * guest, and a viewer taking and leaving a stage seat.
 */
package ru.syvano.app.jobs

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.syvano.app.AppDriver
import ru.syvano.app.MilanaApp
import ru.syvano.app.TestServer
import ru.syvano.app.ui.broadcast.BroadcastViewModel
import ru.syvano.app.waitUntil
import ru.syvano.app.webrtc.addFrontCamera
import stubs.server.StubServer

/** Broadcast jobs through the running app; other users are raw sockets on the in-process server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp") // a tall screen, so the lazy lists compose every row
class BroadcastJobsTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication() as MilanaApp

    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /** The app's user signed in at home; returns their token. */
    private fun signIn(phone: String, nick: String): String {
        // Clearing first drops the session the previous test left behind, so each test starts as a
        // new user.
        runBlocking { app.prefs.clearAll() }
        val token = server.addUser(phone, nickname = nick)
        // The session is saved before AppDriver starts, so the app opens already signed in.
        runBlocking { app.prefs.saveSession(server.login(token), token, "", "client") }
        return token
    }

    private fun AppDriver.openBroadcasts() {
        waitFor("Трансляции")
        click("Трансляции")
        waitFor("Эфиры")
    }

    @Test
    fun goingLiveShowsTheRoomToOthersChatsBothWaysAndEnds() {
        // Registers a front camera with the app before the host goes live with video.
        addFrontCamera(app)
        val me = signIn("79001110001", "hostess")
        val viewer = Peer(server, "79001110002", "watcher")
        with(AppDriver()) {
            openBroadcasts()
            click("Начать эфир (live)")
            waitFor("● LIVE")
            // rooms() lists the server's live rooms as JSON objects; exactly one must be hosted by
            // my token.
            val room = viewer.rooms().single { it["host"].asString == me }
            assertEquals("video", room["bcastType"].asString)
            viewer.send("type" to "broadcast-join", "id" to room["id"].asString)
            waitFor("👁 1")
            viewer.send("type" to "broadcast-chat", "id" to room["id"].asString, "text" to "привет из зала")
            waitFor("привет из зала")
            type("", "привет со сцены")
            click("➤")
            // The predicate skips other broadcast-chat frames until one carries the host's text.
            assertEquals("привет со сцены", viewer.next("broadcast-chat") { it["text"].asString == "привет со сцены" }["text"].asString)
            click("Завершить")
            waitFor("Эфиры")
            // The viewer is told the host ended, and the room drops out of the server's listing.
            viewer.next("broadcast-host-ended")
            assertTrue(viewer.rooms().none { it["host"].asString == me })
            pickMode("Аудио")
            click("Начать эфир (audio)")
            waitFor("● LIVE")
            assertEquals("audio", viewer.rooms().single { it["host"].asString == me }["bcastType"].asString)
            click("Завершить")
            waitFor("Эфиры")
            assertTrue(viewer.rooms().none { it["host"].asString == me })
        }
    }

    /**
     * Taken from the activity's ViewModelStore, so it is the same BroadcastViewModel instance the
     * screens use.
     */
    private fun AppDriver.model() = ViewModelProvider(activity)[BroadcastViewModel::class.java]

    @Test
    fun aViewerJoinsGetsTheHostsVideoChatsAndIsSentBackWhenTheHostEnds() {
        val host = Peer(server, "79001110003", "star")
        // Creates the host's room with this title and returns its id for the frames sent below.
        val id = host.start("Вечер у костра")
        signIn("79001110004", "fan")
        with(AppDriver()) {
            openBroadcasts()
            click("Вечер у костра")
            waitFor("star")
            assertEquals(1, host.next("broadcast-viewers")["viewers"].asInt)
            val viewer = host.next("broadcast-viewer-join")["token"].asString
            // A hand-written SDP offer with a single video section, addressed to the viewer token
            // the host was just told about. The app must answer it.
            host.send("type" to "broadcast-offer", "id" to id, "to" to viewer,
                "offer" to "v=0\r\no=- 99 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=msid:s1 cam1\r\n")
            assertTrue(host.next("broadcast-answer")["answer"].asString.startsWith("v=0"))
            // A non-null track for the host's token shows the offer's video reached the app's rtc
            // layer.
            waitUntil { model().rtc.watchVideoTrack(host.token) != null }
            host.send("type" to "broadcast-chat", "id" to id, "text" to "добро пожаловать")
            waitFor("добро пожаловать")
            type("", "спасибо")
            click("➤")
            host.next("broadcast-chat") { it["text"].asString == "спасибо" }
            host.send("type" to "broadcast-end", "id" to id)
            waitFor("Трансляция завершена")
            // The ended room's title must also disappear from the list.
            waitUntil { !shows("Вечер у костра") }
        }
    }

    private fun AppDriver.pickMode(label: String) {
        click("Комната")
        waitFor("Моя комната")
        // the saved tab is loaded with the host's data; a pick before that would be overwritten
        waitUntil { model().ui.value.soulsLoaded }
        click(label)
        click("Назад")
        waitFor("Эфиры")
    }

    @Test
    fun aHostSeatsAViewerOnRequestMutesAndKicksThem() {
        addFrontCamera(app)
        val me = signIn("79001110005", "anchor")
        val guest = Peer(server, "79001110006", "singer")
        with(AppDriver()) {
            openBroadcasts()
            pickMode("Мульти")
            click("Начать эфир (multi)")
            waitFor("● LIVE")
            val room = guest.rooms().single { it["host"].asString == me }
            assertEquals("multi", room["bcastType"].asString)
            val id = room["id"].asString
            guest.send("type" to "broadcast-join", "id" to id)
            guest.send("type" to "multichat-request", "id" to id)
            click("Принять")
            // Accepting on screen sends the guest an approval naming seat 1.
            assertEquals(1, guest.next("multichat-approved")["seat"].asInt)
            waitFor("singer")
            // "mic" mutes the guest from the host's side. The guest is told value true, and the 🔇
            // mark appears.
            click("mic")
            assertTrue(guest.next("multichat-muted")["value"].asBoolean)
            waitFor("🔇")
            // "✕" removes the guest, who is told so and is dropped from the room's guest list on
            // the server.
            click("✕")
            guest.next("multichat-guest-kicked")
            assertTrue(guest.rooms().single { it["host"].asString == me }["guests"].asJsonArray.isEmpty)
            click("Завершить")
        }
    }

    @Test
    fun aViewerRequestsASeatTakesOneAndLeavesTheStage() {
        val host = Peer(server, "79001110007", "dj")
        val id = host.start("Голоса", "audio")
        signIn("79001110008", "listener")
        with(AppDriver()) {
            openBroadcasts()
            click("Голоса")
            click("На сцену")
            host.next("multichat-request")
            waitFor("Заявка отправлена")
            click("+") // the last empty slot is seat 8
            assertEquals(8, host.next("multichat-guest-joined")["seat"].asInt)
            waitFor("Уйти со сцены")
            click("Уйти со сцены")
            host.next("multichat-guest-left")
            waitFor("На сцену")
            // After leaving the stage, the server's guest list for the room is empty again.
            assertTrue(host.rooms().single { it["id"].asString == id }["guests"].asJsonArray.isEmpty)
            host.send("type" to "broadcast-end", "id" to id)
        }
    }
}
