/*
 * Drives the running app under Robolectric as one seeded user against a stub server started once
 * for the whole class, and checks each UI step against the server's own friends list. The
 * companion starts the server before any test and shuts it down after all of them. Each test signs
 * in through startAs. After each test, drainMainLooper closes the drivers and idles the main
 * looper so queued work does not carry into the next test.
 */
package ru.syvano.app.jobs

import android.os.Looper
import com.google.gson.JsonParser
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.syvano.app.TestServer
import stubs.server.StubServer

/** The friends screen end to end: search, add and remove friends. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FriendsJobsTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    @After
    fun drainMainLooper() { ru.syvano.app.AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Reads friend nicknames straight from the server in the order it returns them, so the
     * assertions check stored state rather than the screen.
     */
    private fun friends(me: TestUser) = JsonParser.parseString(me.call("GET", "friends")).asJsonArray.map { it.asJsonObject["nickname"].asString }

    @Test
    fun friendsAreFoundByNameAddedAndRemoved() {
        val me = TestUser(server, "79002220001", "lena")
        // Seeded only so the search has someone to find; its token is never used.
        TestUser(server, "79002220002", "bobrov")
        with(startAs(me)) {
            click("Поиск")
            waitFor("Пока нет друзей")
            tapFirst("Поиск")
            type("Ник или имя", "b")
            // one letter is too little to search
            assertTrue(!shows("bobrov") && !shows("Никого не нашли"))
            type("b", "bobr") // the field, by what it holds now
            waitFor("bobrov")
            click("Добавить")
            waitFor("В друзьях")
            assertEquals(listOf("bobrov"), friends(me))
            tapFirst("Друзья")
            waitFor("bobrov")
            click("Удалить из друзей")
            waitFor("Пока нет друзей")
            assertEquals(emptyList<String>(), friends(me))
        }
    }
}
