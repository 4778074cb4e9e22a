/*
 * Runs home-screen journeys through the app against the class-wide stub server, acting both
 * through the UI driver and as other users through direct server calls. Before each test, signIn
 * creates a fresh user, logs it in and stores that session in the app's prefs, so AppDriver starts
 * already signed in. mySid keeps the session so assertions can query the server as that same user.
 * After each test the drivers are closed and the main looper idled.
 */
package ru.syvano.app.jobs

import android.os.Looper
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.syvano.app.AppDriver
import ru.syvano.app.MilanaApp
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import stubs.server.StubServer

/** Home and what it opens (city, sky, suggestion), through the running app against the in-process server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeJobsTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    private val app get() = RuntimeEnvironment.getApplication() as MilanaApp
    private lateinit var me: String
    private lateinit var mySid: String

    @Before
    fun signIn() = runBlocking {
        app.prefs.clearAll()
        // A random four-digit suffix in 1000..9999 varies the phone between tests that share the
        // one server.
        me = server.addUser("7900555" + (1000..9999).random(), nickname = "homeuser")
        mySid = server.login(me)
        app.prefs.saveSession(mySid, me, "", "client")
    }

    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun homeShowsItsCardsAndProductsAndACityHouseKnockOpensTheChatWithThatPair() {
        val anna = server.addUser("79005550301", nickname = "annaP")
        val boris = server.addUser("79005550302", nickname = "borisP")
        // anna proposes and boris accepts through the pair API, so the pair exists before the app
        // starts and the city can list it.
        server.call(server.login(anna), "POST", "api/pair/propose", """{"to":"$boris"}""")
        server.call(server.login(boris), "POST", "api/pair/respond", """{"from":"$anna","accept":true}""")
        with(AppDriver()) {
            // Each title is scrolled into view in turn, from the cards at the top down to the
            // products.
            listOf("Трансляции", "Город", "Небо памяти", "Предложение по развитию", "Official status, 1 month", "Pair certificate")
                .forEach { scrollTo(it) }
            // Takes the first scrollable node and scrolls it back up by 3000 so that Город, near
            // the top, is on screen again before it is clicked.
            nodes().first { it.config.contains(androidx.compose.ui.semantics.SemanticsActions.ScrollBy) }
                .config[androidx.compose.ui.semantics.SemanticsActions.ScrollBy].action!!(0f, -3000f)
            click("Город")
            click("annaP")
            click("Постучать")
            waitFor("Сообщение")
            // The nickname the chat shows is picked by comparing the two tokens as strings: when
            // anna's sorts first, her nickname is expected.
            assertTrue(shows(if (anna < boris) "annaP" else "borisP"))
        }
    }

    @Test
    fun aCandleLitInTheSkyRaisesTheStarsCountAndASuggestionWithAPhotoReachesTheServer() {
        with(AppDriver()) {
            click("Небо памяти")
            // The star opens showing 3 candles. One lit candle must make it 4, both on screen and
            // in the server's first star below.
            click("Anna")
            waitFor("Свечей: 3")
            click("Зажечь свечу")
            waitFor("Свечей: 4")
            val sky = JsonParser.parseString(server.call(mySid, "GET", "api/sky")).asJsonObject
            assertEquals(4, sky.getAsJsonArray("stars")[0].asJsonObject["candles"].asInt)
            // Back through the dispatcher returns to home before the suggestion card is scrolled
            // to.
            activity.onBackPressedDispatcher.onBackPressed()
            settle()

            scrollTo("Предложение по развитию")
            click("Предложение по развитию")
            type("Расскажите, что улучшить", "Тёмная тема для звонков")
            click("Добавить скриншот")
            pickImage()
            waitFor("screenshot_1.jpg")
            click("Отправить")
            waitFor("Расскажите, как улучшить сервис")
            // single() also asserts that exactly one suggestion arrived.
            val sent = server.suggestionsReceived().single()
            assertEquals("Тёмная тема для звонков", sent["text"].asString)
            val photo = sent.getAsJsonArray("photoUrls").single().asString
            // The photo URL is made relative by stripping the server base and is then fetched as
            // this user; a non-empty body shows the upload was stored.
            assertTrue(server.call(mySid, "GET", photo.substringAfter(server.url.trimEnd('/') + "/")).isNotEmpty())
        }
    }
}
