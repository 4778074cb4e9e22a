package ru.syvano.app.jobs

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import com.google.gson.JsonParser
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import ru.syvano.app.AppDriver
import ru.syvano.app.TestServer
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** The chat list and a chat end to end: the app as the signed-in user, the others played through the server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    /**
     * One server serves every test in the class, so each test seeds users with its own phone
     * numbers (7900610…, 7900620…, 7900630…) and never sees another test's chats.
     */
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /**
     * Closes the drivers and runs what is still posted on the main looper, so no work left over
     * from one test runs inside the next.
     */
    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Reads the pins as the server holds them, by nickname, rather than as the screen shows them.
     */
    private fun pinned(me: TestUser) = JsonParser.parseString(me.call("GET", "chat/sessions")).asJsonArray
        .map { it.asJsonObject }.filter { it["pinned"].asBoolean }.map { it["nickname"].asString }

    /** Long-presses the last element showing [text] (a chat row, a message), as a user's press and hold would.
     *  The menu it opens is a Compose Popup, which checks its window's place every frame as on a phone; Robolectric's
     *  unpaused choreographer runs each asked-for frame at once, so the looper never went idle: from here on frames
     *  follow the looper's clock. */
    private fun AppDriver.hold(text: String) {
        // The pause is set before the press, so the popup's frame requests wait on the looper
        // clock instead of keeping the looper busy.
        ShadowChoreographer.setPaused(true)
        // This allows 30 s, where act waits 10 s by default.
        act(text, SemanticsActions.OnLongClick, timeoutMs = 30_000)
    }

    /** Taps the last element showing [text] in any window (a menu item in its popup). */
    private fun AppDriver.tap(text: String) = act(text, SemanticsActions.OnClick, timeoutMs = 30_000)

    /** Taps the avatar showing [initial] (a chat row's picture without a photo). */
    private fun AppDriver.tapAvatar(initial: String) {
        // The node's texts must be exactly the initial, so a row that shows the same letter among
        // other texts is not picked.
        nodes().last { texts(it) == listOf(initial) && it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** How many texts on screen read exactly [text]. */
    private fun AppDriver.shown(text: String) = nodes().flatMap { texts(it) }.count { it == text }

    /** Types [text] into the message field and sends it. */
    private fun AppDriver.write(text: String) {
        type("", text)
        click("Отправить")
    }

    @Test
    fun theListShowsTheChatsPinsAndUnpinsUpToItsLimitAndOpensAChatFromARowAndFromAProfile() {
        // Here bob writes first, then carol, so both rows are in the list before the app starts.
        val me = TestUser(server, "79006100001", "lena")
        val bob = TestUser(server, "79006100002", "bob")
        val carol = TestUser(server, "79006100003", "carol")
        bob.send(me, "привет от боба")
        carol.send(me, "вечером созвон?")
        with(startAs(me)) {
            tapFirst("Чаты")
            waitFor("привет от боба")
            assertTrue(shows("carol") && shows("вечером созвон?"))
            hold("bob")
            tap("Закрепить")
            waitFor("Закреплён")
            assertEquals(listOf("bob"), pinned(me))
            hold("bob")
            tap("Открепить")
            waitUntil(30_000) { !shows("Закреплён") }
            assertEquals(emptyList<String>(), pinned(me))
            // seven chats pinned on another device: the eighth is refused
            repeat(7) { i -> me.call("POST", "chat/${TestUser(server, "7900610002$i", "pin$i").token}/pin", "{}") }
            // pin6 is the last one seeded; once it shows, the list holds all seven.
            waitFor("pin6")
            hold("carol")
            tap("Закрепить")
            waitFor("Больше 7 закреплённых нельзя")
            // The refusal leaves the server's pins unchanged.
            assertTrue("carol" !in pinned(me))
            click("вечером созвон?")
            waitFor("Сообщение")
            click("Назад")
            // carol's avatar opens her profile, whose "write" opens the chat with her
            tapAvatar("C")
            click("Написать")
            waitFor("Сообщение")
            waitFor("вечером созвон?")
        }
    }

    @Test
    fun inAChatTheUserSendsAndGetsRepliesLiveRepliesEditsReactsAndDeletes() {
        val me = TestUser(server, "79006200001", "lena")
        val bob = TestUser(server, "79006200002", "bob")
        bob.send(me, "как дела?")
        with(startAs(me)) {
            tapFirst("Чаты")
            click("как дела?")
            write("отлично")
            waitUntil { bob.history(me).any { it["text"].asString == "отлично" } }
            bob.send(me, "рад слышать")
            waitFor("рад слышать")
            // Before the reply, the text shows once.
            assertEquals(1, shown("рад слышать")) // no quote of itself
            hold("рад слышать")
            tap("Ответить")
            waitFor("↩ рад слышать")
            write("и мне тоже")
            // The newest message in bob's history carries the quoted text.
            waitUntil { bob.history(me).last()["replyToText"]?.asString == "рад слышать" }
            click("Назад") // opened again, the reply still quotes
            click("и мне тоже")
            // One is the message itself and one is its quote inside the reply.
            waitUntil { shown("рад слышать") == 2 }
            hold("отлично")
            tap("Изменить")
            waitFor("Редактирование")
            write("прекрасно")
            waitFor("изм.")
            hold("прекрасно")
            tap("👍")
            waitFor("👍 1")
            hold("и мне тоже")
            tap("Удалить")
            waitFor("Сообщение удалено")
            val h = bob.history(me)
            assertTrue(h.any { it["text"].asString == "прекрасно" && it["edited"].asBoolean && "👍" in it["reactions"].toString() })
            assertTrue(h.last()["deleted"].asBoolean)
        }
    }

    @Test
    fun inAChatTheUserSeesTypingWhispersPinsForwardsSearchesAndAnotherChatNotifiesAndOpensFromItsNotification() {
        val me = TestUser(server, "79006300001", "lena")
        val bob = TestUser(server, "79006300002", "bob")
        val carol = TestUser(server, "79006300003", "carol")
        bob.send(me, "пароль от вайфая в заметках")
        carol.send(me, "привет")
        with(startAs(me)) {
            tapFirst("Чаты")
            click("пароль от вайфая")
            // Peer's constructor waits for "ready", so the typing frame goes over an open socket.
            // The socket is then closed normally with code 1000.
            Peer(server, bob.token).run { send("type" to "typing", "to" to me.token); ws.close(1000, null) } // bob types
            waitFor("печатает…")
            // Sent as raw JSON, because TestUser.send has no whisper flag.
            bob.call("POST", "chat/${me.token}", """{"text":"тайна","whisper":true}""")
            click("Шёпот… нажмите")
            waitFor("тайна")
            click("Шёпот")
            write("ответ шёпотом")
            waitUntil { bob.history(me).any { it["text"].asString == "ответ шёпотом" && it["whisper"].asBoolean } }
            hold("пароль от вайфая")
            tap("Закрепить")
            waitFor("📌 пароль от вайфая")
            // The pinned message is the first one in the history, matched by timestamp.
            assertEquals(bob.history(me).first()["ts"].asLong, JsonParser.parseString(me.call("GET", "chat/${bob.token}/pinmsg")).asJsonObject["ts"].asLong)
            hold("пароль от вайфая")
            tap("Переслать")
            tap("carol")
            waitUntil { carol.history(me).last().let { it["text"].asString == "пароль от вайфая в заметках" && it["forwardedFrom"].asString == "bob" } }
            click("Поиск")
            type("Поиск в чате", "вайф")
            // One match. The forwarded copy went to carol's chat, not to this one.
            waitFor("1/1")
            carol.send(me, "ты где?")
            val nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            waitUntil { nm.allNotifications.any { it.extras.getString("android.title") == "carol" } }
            // Only carol's message, which came while another chat was open, is expected to notify.
            assertTrue(nm.allNotifications.none { it.extras.getString("android.title") == "bob" })
            click("Назад") // to the list: carol has two unread
            waitFor("ты где?")
            // carol's row shows 2: "привет" and "ты где?".
            assertTrue(nodes().any { n -> texts(n).let { "carol" in it && "2" in it } })
            // Hands the notification's intent to the running activity, as a tap on it would.
            controller.newIntent(shadowOf(nm.allNotifications.first { it.extras.getString("android.title") == "carol" }.contentIntent).savedIntent)
            waitFor("Переслано от bob")
            waitFor("ты где?")
            // Once carol's chat is open, each of her messages should be marked read on the server.
            waitUntil { carol.history(me).all { it["from"].asString == me.token || it["status"].asString == "read" } }
        }
    }
}
