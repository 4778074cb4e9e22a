/*
 * Checks what a viewer does in someone else's live room: sending gifts, confessing, watching as a
 * ghost, following the host, and getting through a PIN-locked red room. Each test has a Peer host
 * go live and the app signed in as a fresh user, then enters the room through the broadcasts tab.
 * It checks the screen, the frames the host's socket receives and the wallet balances the server
 * reports. One StubServer serves the whole class, and each test uses its own phone prefix so users
 * don't collide.
 */
package ru.syvano.app.jobs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.JsonParser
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
import ru.syvano.app.TestServer.call
import stubs.server.StubServer

/** What a viewer does in someone's room: gifts, confessions, ghost viewing, following, the red door. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp") // a tall screen, so the lazy lists compose every row
class BroadcastViewerJobsTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    private val app = RuntimeEnvironment.getApplication() as MilanaApp

    /**
     * Drivers are closed, then the main looper is idled, so queued work from this test does not
     * run in the next one.
     */
    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Reads the balance field from the wallet state of the given session, as an Int.
     */
    private fun balance(sid: String) = JsonParser.parseString(server.call(sid, "GET", "api/wallet/state")).asJsonObject["balance"].asInt

    /** A host live with [title]; the app's user (returned: token to sid) signed in at home. */
    private fun hostAndViewer(phone: String, title: String): Pair<Peer, Pair<String, String>> {
        // The host's phone is the prefix plus "1" and the viewer's is the prefix plus "2". Each
        // test passes its own prefix.
        val host = Peer(server, phone + "1", "host$phone")
        host.start(title)
        // Prefs are cleared only after the host is live, and just before the viewer's session is
        // saved, so the app starts signed in as the viewer.
        runBlocking { app.prefs.clearAll() }
        val me = server.addUser(phone + "2", nickname = "fan$phone")
        val sid = server.login(me)
        runBlocking { app.prefs.saveSession(sid, me, "", "client") }
        // The viewer is returned as a token-to-sid pair; tests use the first half for credit and
        // the second for balance.
        return host to (me to sid)
    }

    /**
     * Opens the broadcasts tab and then the live room listed under the given title.
     */
    private fun AppDriver.enter(title: String) {
        waitFor("Трансляции")
        click("Трансляции")
        click(title)
    }

    @Test
    fun aGiftShortOfBalanceIsRefusedAndACreditedOneReachesTheHost() {
        val (host, me) = hostAndViewer("7900333001", "Подарки")
        with(AppDriver()) {
            enter("Подарки")
            click("Подарок")
            // The viewer starts with nothing, so the 10-priced rose is refused with the top-up
            // message.
            click("Роза · 10")
            waitFor("Не хватает грехов — пополни кошелёк")
            // After 15 is credited, the same tap succeeds.
            server.credit(me.first, 15)
            click("Роза · 10")
            assertEquals("rose", host.next("gift")["gift"].asString)
            waitFor("🎁 fan7900333001: rose ×1")
            // 15 minus the rose's 10 leaves 5, which the screen shows and the wallet confirms
            // below.
            waitFor("5 грехов")
            assertEquals(10, balance(host.sid))
            assertEquals(5, balance(me.second))
        }
    }

    @Test
    fun aConfessionReachesTheHostAnonymouslyAndIsPaidFor() {
        val (host, me) = hostAndViewer("7900333002", "Исповедальня")
        // Credits 100, which is what the confession costs according to the host's balance below.
        server.credit(me.first, 100)
        with(AppDriver()) {
            enter("Исповедальня")
            click("Исповедь")
            // the dialog's field, the last on screen (the chat's comes first)
            nodes().last { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString("я съел торт"))
            settle()
            click("Отправить")
            val c = host.next("confess")
            assertEquals("я съел торт", c["text"].asString)
            // The frame has no "from" field, which is what makes the confession anonymous.
            assertTrue(!c.has("from"))
            assertEquals(100, balance(host.sid))
        }
    }

    @Test
    fun aGhostLeavesTheViewerCountAndComesBack() {
        val (host, me) = hostAndViewer("7900333003", "Тени")
        server.credit(me.first, 100)
        with(AppDriver()) {
            enter("Тени")
            // Entering counts the viewer once.
            assertEquals(1, host.next("broadcast-viewers")["viewers"].asInt)
            click("Призрак")
            // Becoming a ghost moves the viewer out of the visible count: the ghost count reaches
            // 1 and the viewer count drops to 0.
            assertEquals(1, host.next("ghost-count")["count"].asInt)
            assertEquals(0, host.next("broadcast-viewers")["viewers"].asInt)
            waitFor("Выйти из призрака")
            click("Выйти из призрака")
            // Leaving ghost mode brings the viewer count back to 1.
            assertEquals(1, host.next("broadcast-viewers")["viewers"].asInt)
            // The host is paid 10 out of the viewer's 100.
            assertEquals(10, balance(host.sid))
        }
    }

    @Test
    fun aViewerFollowsTheHostAndShowsAmongTheirSouls() {
        val (host, _) = hostAndViewer("7900333004", "Подписка")
        with(AppDriver()) {
            enter("Подписка")
            click("Подписаться")
            waitFor("Вы подписаны")
            // The host's followers list must hold exactly one entry, named with the viewer's
            // nickname.
            val souls = JsonParser.parseString(server.call(host.sid, "GET", "api/broadcast/followers")).asJsonObject["followers"].asJsonArray
            assertEquals("fan7900333004", souls.single().asJsonObject["nickname"].asString)
        }
    }

    @Test
    fun aRedRoomRefusesAWrongPinAndLetsTheRightOneIn() {
        val host = Peer(server, "79003330051", "redhost")
        // Before going live the host sets a PIN, gets 3000 credited and buys one official month.
        // The red room is then switched on over the socket, and the test waits for its
        // confirmation.
        server.call(host.sid, "POST", "api/client/pin", """{"pin":"4321"}""")
        server.credit(host.token, 3000)
        server.call(host.sid, "POST", "api/wallet/buy-official", """{"months":1,"key":"k1"}""")
        val id = host.start("Красный зал")
        host.send("type" to "broadcast-red", "id" to id, "on" to true)
        host.next("broadcast-red")
        runBlocking { app.prefs.clearAll() }
        val me = server.addUser("79003330052", nickname = "guest5")
        runBlocking { app.prefs.saveSession(server.login(me), me, "", "client") }
        with(AppDriver()) {
            enter("Красный зал")
            waitFor("Красная комната")
            // A wrong PIN is refused with an error, and the viewer is not counted.
            type("PIN", "0000")
            click("Войти по PIN")
            waitFor("Неверный PIN")
            type("PIN", "4321")
            click("Войти по PIN")
            // Only the right PIN lets the viewer in: the host's count reaches 1 and the room shows
            // the host's name.
            assertEquals(1, host.next("broadcast-viewers")["viewers"].asInt)
            waitFor("redhost")
        }
    }
}
