/*
 * Tests ChatViewModel end to end over a real WebSocketClient, the stub server, and a Room database
 * kept in memory. setUp builds both repositories on the same API and database, then waits until
 * the view model has connected the socket itself and published the signed-in token. Messages come
 * from other users' sessions posting through the server. They reach the view model both as socket
 * frames and through the repository's history, so tests check for duplicates as well as arrival.
 * Every check waits on StateFlow values, because replies come back on other threads.
 */
package ru.syvano.app.ui.chat

import android.app.NotificationManager
import android.content.Context
import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.repository.ChatRepository
import ru.syvano.app.data.repository.ProfileRepository
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.ui.profile.BlockDialogInfo
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.util.VoicePlayer
import ru.syvano.app.util.VoiceRecorder
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** The chat view model against the in-process server: its socket events, sending, pins, search, capsules. */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var prefs: PrefsManager
    private lateinit var ws: WebSocketClient
    private lateinit var db: MilanaDatabase
    private lateinit var chat: ChatRepository
    private lateinit var profiles: ProfileRepository
    private lateinit var vm: ChatViewModel
    private lateinit var me: String
    private lateinit var peer: String

    @Before
    fun setUp() = runBlocking {
        server = TestServer.start()
        prefs = PrefsManager(app)
        prefs.clearAll()
        me = server.addUser("+79000000001", nickname = "me")
        peer = server.addUser("+79000000002", nickname = "bob")
        prefs.saveSession(server.login(me), me, "", "client")
        val api = TestServer.api(prefs)
        // A fresh database for each test, closed in tearDown, so no chat or profile rows carry
        // over.
        db = Room.inMemoryDatabaseBuilder(app, MilanaDatabase::class.java).build()
        chat = ChatRepository(api, prefs, db.chatDao())
        profiles = ProfileRepository(api, prefs, db.profileDao())
        ws = WebSocketClient(prefs, app)
        vm = ChatViewModel(app, chat, profiles, ws, prefs, VoicePlayer(), VoiceRecorder(app))
        // the view model opens the socket itself, under the signed-in token
        waitUntil { ws.isConnected && vm.listState.value.myToken == me }
    }

    @After
    fun tearDown() {
        // The socket and database are closed before the server shuts down.
        ws.disconnect()
        db.close()
        server.shutdown()
    }

    private fun openChat(token: String) {
        // Callers rely on openChat returning only after the peer's profile has loaded, so flags
        // such as peerBlocked are already set.
        vm.loadChat(token)
        // the name comes last, with the peer's profile
        waitUntil { vm.chatState.value.pairNickname == "bob" }
    }

    /**
     * The text is spliced into the JSON as it stands, so test texts must contain no quotes or
     * backslashes.
     */
    private fun send(sid: String, to: String, text: String) = server.call(sid, "POST", "api/chat/$to", """{"text":"$text"}""")

    @Test
    fun socketMessagesGoToTheOpenChatOnceOrToANotificationAndAnUnreadCount() {
        // Added after setUp, so she is missing from the loaded session list when her first message
        // comes.
        val carol = server.addUser("+79000000003", nickname = "carol")
        openChat(peer)
        send(server.login(peer), me, "hi")
        waitUntil { vm.chatState.value.messages.any { it.text == "hi" } }
        // the socket frame and the history poll both bring it: it stands once
        waitUntil { vm.chatState.value.messages.any { it.status == "read" } }
        assertEquals(1, vm.chatState.value.messages.count { it.text == "hi" })
        // messageCount has to match the deduplicated list, not the number of deliveries.
        assertEquals(vm.chatState.value.messages.size, vm.chatState.value.messageCount)

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Null unless exactly one notification is showing, so the later checks also require
        // carol's second message to replace her first notification.
        fun shown() = nm.allNotifications.singleOrNull()?.extras?.let { "${it.getCharSequence("android.title")}" to "${it.getCharSequence("android.text")}" }
        val carolSid = server.login(carol)
        send(carolSid, me, "first")
        // carol is not in the list yet: her token stands for her name, and the list is reloaded
        waitUntil { shown() == carol.take(8) to "first" }
        waitUntil { vm.listState.value.sessions.any { it.token == carol } }
        send(carolSid, me, "second")
        waitUntil { shown() == "carol" to "second" }
        // Both messages are counted, because neither went to the open chat.
        waitUntil { vm.listState.value.sessions.single { it.token == carol }.unread == 2 }
        assertEquals(1, vm.chatState.value.messages.count { it.text == "hi" })

        // this account writing to carol from another device: no notification, no unread
        send(server.login(me), carol, "mine")
        waitUntil { vm.listState.value.sessions.single { it.token == carol }.last?.text == "mine" }
        assertEquals("carol" to "second", shown())
        assertEquals(2, vm.listState.value.sessions.single { it.token == carol }.unread)
        assertTrue(vm.chatState.value.messages.none { it.text == "mine" })
    }

    @Test
    fun blocksOpenTheBlockDialogAndUnblockingSendsTheHeldText() {
        // Blocked through the repository before the chat opens, so the loaded state already shows
        // peerBlocked.
        runBlocking { profiles.blockUser(peer).getOrThrow() }
        openChat(peer)
        assertTrue(vm.chatState.value.peerBlocked)
        // blocked by me: the dialog opens before any request
        vm.sendMessage(peer, "held")
        // Checked without waiting, so sendMessage must set the dialog synchronously.
        assertEquals(BlockDialogInfo("mine", "send"), vm.chatState.value.blockDialog)
        // The held text goes out once the unblock succeeds, and the dialog is cleared.
        vm.unblockAndResend(peer)
        waitUntil { vm.chatState.value.messages.any { it.text == "held" && it.from == me } }
        assertEquals(null, vm.chatState.value.blockDialog)

        // blocked by the peer: the server answers 403 with the direction
        server.call(server.login(peer), "POST", "api/blocked/$me", "{}")
        // This time the refusal comes back from the server, so the wait covers a round trip.
        vm.sendMessage(peer, "refused")
        waitUntil { vm.chatState.value.blockDialog != null }
        assertEquals(BlockDialogInfo("theirs", "send"), vm.chatState.value.blockDialog)
        assertEquals(false, vm.chatState.value.isSending)
        // A refused send leaves no message behind and clears isSending.
        assertTrue(vm.chatState.value.messages.none { it.text == "refused" })
    }

    @Test
    fun aNoteTheServerDidNotSaveStaysOnScreenAndSaysSo() {
        openChat(peer)
        // With the server down the save request must fail, and the typed note must survive.
        server.shutdown()
        vm.saveNote(peer, "купить хлеб")
        waitUntil { vm.chatState.value.error == "Не удалось сохранить заметку" }
        assertEquals("купить хлеб", vm.chatState.value.noteText)
    }

    @Test
    fun anEighthPinnedChatIsRefused() {
        // Eight new users, numbered 3 to 10 and formatted to two digits.
        val others = (3..10).map { server.addUser("+790000000%02d".format(it)) }
        // Seven pins go straight through the repository, reaching the limit before the view model
        // acts.
        runBlocking { others.take(7).forEach { chat.pinChat(it).getOrThrow() } }
        // pinned = false describes the current state, so this asks to pin an eighth chat.
        vm.toggleDialogPin(others[7], pinned = false)
        waitUntil { vm.listState.value.error != null }
        assertEquals("Больше 7 закреплённых нельзя", vm.listState.value.error)
        // After the refusal the reloaded list still holds exactly seven pins.
        waitUntil { vm.listState.value.sessions.count { it.pinned } == 7 }
    }

    @Test
    fun searchWalksItsHitsAndACapsuleStaysSealedUntilItsTime() {
        openChat(peer)
        // Each send waits until isSending clears, so the three messages go out in this order.
        listOf("apple pie", "banana", "Apple tart").forEach { vm.sendMessage(peer, it); waitUntil { !vm.chatState.value.isSending } }
        vm.searchInChat("a")
        // "a" occurs in all three texts, yet the hits are empty at once, so this query is turned
        // away before any search.
        assertEquals(emptyList<Long>(), vm.chatState.value.searchHits)
        vm.searchInChat("apple")
        waitUntil { vm.chatState.value.searchHits.size == 2 }
        val hits = vm.chatState.value.searchHits
        // Matching ignores case and returns the newest hit first: "Apple tart" was sent last.
        assertEquals(listOf("Apple tart", "apple pie"), hits.map { ts -> vm.chatState.value.messages.single { it.ts == ts }.text })
        vm.moveSearch(-1)
        // From position 0, moveSearch(-1) gives 1 and moveSearch(1) returns to 0.
        assertEquals(1, vm.chatState.value.searchPos)
        vm.moveSearch(1)
        assertEquals(0, vm.chatState.value.searchPos)

        vm.sendCapsule(peer, "later", null, openAt = System.currentTimeMillis() - 1)
        // A past openAt is refused synchronously, before any request.
        assertEquals("Срок уже прошёл", vm.chatState.value.error)
        val openAt = System.currentTimeMillis() + 2_000
        vm.sendCapsule(peer, "later", null, openAt, preview = true)
        waitUntil { vm.chatState.value.messages.any { it.text == "later" } }
        // The capsule arrives sealed and must unseal on its own once openAt passes. The next
        // assertion checks it did not unseal early.
        assertTrue(vm.chatState.value.messages.single { it.text == "later" }.sealed)
        waitUntil { !vm.chatState.value.messages.single { it.text == "later" }.sealed }
        assertTrue(System.currentTimeMillis() >= openAt)
    }
}
