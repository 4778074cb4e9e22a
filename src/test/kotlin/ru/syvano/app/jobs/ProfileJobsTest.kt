/*
 * Runs own-profile journeys through the app against the class-wide stub server, with the user and
 * their peers seeded as TestUser and every saved change checked by reading the server directly.
 * Each test starts signed in through startAs. back() pops a screen through the activity's back
 * dispatcher and settles, so the next lookup sees the new screen. After each test the drivers are
 * closed and the main looper idled.
 */
package ru.syvano.app.jobs

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import com.google.gson.JsonParser
import java.io.File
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
import ru.syvano.app.AppDriver
import ru.syvano.app.TestServer
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** The own profile end to end: what it shows and leads to, editing it, devices, privacy and the data export. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Reads the user's own record from the server; the nickname, city, bio, hasAvatar and privacy
     * fields are read off it.
     */
    private fun TestUser.me() = JsonParser.parseString(call("GET", "client/me")).asJsonObject
    private fun AppDriver.back() { activity.onBackPressedDispatcher.onBackPressed(); settle() }

    @Test
    fun profileShowsMeLeadsToItsScreensAndAnEditIsSavedAndShownBack() {
        val me = TestUser(server, "79004000001", "polina", fio = "Полина Орлова")
        val gleb = TestUser(server, "79004000002", "gleb")
        // Befriending gleb and having him open my profile puts him in both the friends list and
        // the profile guests, which the loop below expects.
        me.call("POST", "friends/${gleb.token}", "{}")
        gleb.call("GET", "clients/${me.token}") // gleb visits my profile
        with(startAs(me)) {
            click("Профиль")
            waitFor("@polina")
            assertTrue(shows("Полина Орлова"))
            // Each cell is opened and checked by a text its screen shows, then left; waiting for
            // the cell again confirms the profile is back before the next pair.
            for ((cell, sign) in listOf("Друзья" to "gleb", "Гости профиля" to "gleb", "Чёрный список" to "Список пуст",
                    "Устройства" to "Это устройство", "Настройки" to "Редактирование профиля")) {
                scrollTo(cell)
                click(cell)
                waitFor(sign)
                back()
                waitFor(cell)
            }
            click("Настройки")
            click("Редактирование профиля")
            waitFor("polina")
            // a nickname someone else has is refused, and nothing changes
            type("Никнейм", "gleb")
            click("Сохранить")
            waitFor("nick-taken")
            assertEquals("polina", me.me()["nickname"].asString)
            // the avatar: a tap on it opens the picker
            nodes().first { it.config.contains(SemanticsActions.OnClick) && texts(it) == listOf("П") }.config[SemanticsActions.OnClick].action!!()
            pickImage()
            // The upload finishes on its own, so the server is polled until it reports an avatar.
            waitUntil { me.me()["hasAvatar"].asBoolean }
            type("Никнейм", "polina_o")
            type("Город", "Казань")
            type("О себе", "люблю чай")
            click("Сохранить")
            waitFor("Экспорт данных") // back in the settings
            // asString on the boolean hasAvatar gives "true", so all four fields compare as
            // strings in one list.
            with(me.me()) { assertEquals(listOf("polina_o", "Казань", "люблю чай", "true"), listOf("nickname", "city", "bio", "hasAvatar").map { this[it].asString }) }
            back()
            waitFor("Выйти")
            nodes().last { it.config.contains(SemanticsActions.ScrollBy) }.config[SemanticsActions.ScrollBy].action!!(0f, -2000f) // up to the card
            waitFor("@polina_o")
            assertTrue(shows("люблю чай") && nodes().none { texts(it) == listOf("П") }) // the picture, not the initial
        }
    }

    @Test
    fun anotherDeviceIsSignedOutPrivacyIsKeptAndTheExportHoldsMyChats() {
        val me = TestUser(server, "79004000011", "vera")
        val timur = TestUser(server, "79004000012", "timur")
        // A second login for the same token makes another session, so the devices screen has one
        // other device to sign out.
        server.login(me.token) // signed in on a second device too
        timur.send(me, "привет для экспорта")
        with(startAs(me)) {
            click("Профиль")
            waitFor("@vera")
            scrollTo("Устройства")
            click("Устройства")
            waitFor("Это устройство")
            click("Отключить")
            waitUntil { !shows("Отключить") }
            assertEquals(listOf(me.sid), JsonParser.parseString(me.call("GET", "client/devices")).asJsonArray.map { it.asJsonObject["sid"].asString })
            back()
            click("Настройки")
            click("Приватность")
            waitFor("КТО ВИДИТ")
            click("Город") // all -> friends
            click("Сохранить")
            waitFor("Сохранено")
            // The privacy object maps each field to its audience; after the tap, city reads
            // friends.
            assertEquals("friends", me.me()["privacy"].asJsonObject["city"].asString)
            back()
            click("Приватность")
            waitFor("КТО ВИДИТ")
            // Reopening the screen shows that the saved choice loads back: the city row reads
            // Друзья.
            assertTrue(nodes().any { texts(it) == listOf("Город", "Друзья") })
            back()
            click("Экспорт данных")
            click("Экспортировать переписку")
            waitFor("Готово:")
            // The export is written under the app's files dir in chat_export, and single() asserts
            // it holds exactly one file.
            val file = File(activity.filesDir, "chat_export").listFiles()!!.single()
            val export = JsonParser.parseString(file.readText()).asJsonObject
            assertEquals(listOf("привет для экспорта"), export["messages"].asJsonArray.map { it.asJsonObject["text"].asString })
        }
    }
}
