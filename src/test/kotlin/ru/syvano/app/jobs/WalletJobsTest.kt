/*
 * Walks a signed-in user through the wallet screen against a stub server shared by the class,
 * checking both what the screen shows and what the server records. The user starts at a zero
 * balance and is credited 50 000, which reaches the screen over the socket. The user then files a
 * top-up request, sends 1000 to a second user by phone, buys and gifts the official status, and
 * files a withdrawal. Fields are filled by position through typeAt, and the server's history is
 * read back over HTTP after the steps that change it.
 */
package ru.syvano.app.jobs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.google.gson.JsonObject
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
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** The wallet through the running app: balance, history, transfer, requests and the official status. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp") // a tall screen, so the lazy lists compose every row
class WalletJobsTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /**
     * Cast to MilanaApp to reach its prefs.
     */
    private val app = RuntimeEnvironment.getApplication() as MilanaApp

    /**
     * Closes the drivers and runs what is left on the main looper after each test.
     */
    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /** Types into the [i]-th text field on screen (the wallet's fields carry no labels). */
    private fun AppDriver.typeAt(i: Int, value: String) {
        // The index counts only nodes that accept SetText, in the order nodes() returns them; e.g.
        // on the transfer form 1 takes the phone and 2 the amount. !! fails if the action has no
        // handler.
        nodes().filter { it.config.contains(SemanticsActions.SetText) }[i].config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        settle()
    }

    /**
     * Reads the list array of the history reply, each entry as a JSON object.
     */
    private fun history(sid: String): List<JsonObject> =
        JsonParser.parseString(server.call(sid, "GET", "api/wallet/history")).asJsonObject["list"].asJsonArray.map { it.asJsonObject }

    @Test
    fun walletShowsBalanceAndHistoryTransfersByPhoneAndRecordsRequestsAndOfficialStatus() {
        // Clearing prefs leaves the session saved below as the only one.
        runBlocking { app.prefs.clearAll() }
        val me = server.addUser("79002220001", nickname = "payer")
        val sid = server.login(me)
        val friend = server.addUser("79002220002", nickname = "payee")
        runBlocking { app.prefs.saveSession(sid, me, "", "client") }
        with(AppDriver()) {
            waitFor("Кошелёк")
            click("Кошелёк")
            waitFor("Официальный статус")
            // unpaid: the official status is refused on a zero balance
            click("Оформить себе")
            waitFor("Не хватает грехов")
            // The credit is sent only after the server sees the user online, so the wallet update
            // over the socket can reach the running app.
            waitUntil { server.isOnline(me) }
            server.credit(me, 50000)
            waitFor("50 000") // the socket's wallet-update: from here the view model knows the status is not official
            click("Вывести")
            waitFor("Только для официальных аккаунтов")

            click("Пополнить")
            // Field 0 is skipped; on the top-up form 1 takes the amount and 2 the user handle.
            typeAt(1, "700")
            typeAt(2, "@payer")
            click("Отправить заявку")
            waitFor("Заявка отправлена")
            // The request appears in history as text while the balance stays at 50 000, since a
            // request moves no money.
            assertTrue(history(sid).any { it["text"].asString == "Заявка на пополнение: 700" })
            waitFor("50 000")
            waitFor("Пополнение")

            click("Отправить")
            typeAt(1, "79002220002")
            typeAt(2, "1000")
            click("Найти")
            waitFor("payee")
            // Of the 1000 sent, 900 arrives, so 100 is withheld; the sender's balance still drops
            // by the full 1000, to 49 000.
            waitFor("дойдёт: 900")
            click("Отправить")
            waitFor("Отправлено, дошло 900")
            waitFor("49 000")
            // The receiver's history must hold exactly one entry, of 900.
            assertEquals(900, history(server.login(friend)).single()["amount"].asInt)

            // With 49 000 in the wallet, the purchase that was refused at zero now goes through.
            click("Оформить себе")
            waitFor("Официальный статус оформлен")
            typeAt(0, "79002220002")
            click("Подарить")
            waitFor("Подарок отправлен")
            // The gift is checked on the receiver's own profile, whose official flag must be true.
            assertTrue(JsonParser.parseString(server.call(server.login(friend), "GET", "api/client/me")).asJsonObject["official"].asBoolean)

            click("Вывести")
            typeAt(1, "10000")
            typeAt(2, "@payer")
            typeAt(3, "карта 2200")
            click("Отправить заявку")
            waitFor("Заявка отправлена")
            // The withdrawal must be the newest history entry and is recorded at once as -10000.
            assertEquals(-10000, history(sid).first()["amount"].asInt)
        }
    }
}
