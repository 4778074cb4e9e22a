/*
 * Drives the running app as a signed-in user against a stub server shared by the class, and checks
 * each action on screen against what the server stores. The first test has a second user,
 * connected through CallPeer, view my profile. It then follows that guest from the guests list
 * through befriending, a pair proposal, blocking, the prompt for writing to a blocked user, and a
 * call. After each step it reads back the friends, pair-request and blocked lists over HTTP. The
 * second test changes the theme and background blur and restarts the app to see both kept. It then
 * follows an update offer through the unknown-sources permission to an install session whose
 * downloaded file must equal the published bytes.
 */
package ru.syvano.app.jobs

import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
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
import org.robolectric.annotation.GraphicsMode
import ru.syvano.app.AppDriver
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import androidx.compose.ui.graphics.toArgb
import ru.syvano.app.ui.theme.ThemeManager
import ru.syvano.app.ui.theme.bgMainLight
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** My profile's guests and blocked list, another user's profile and its actions, and the settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserProfileJobsTest {
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private var peer: CallPeer? = null

    /**
     * The peer is closed first, then the drivers, and then the looper's queued tasks are run.
     */
    @After
    fun drainMainLooper() { peer?.close(); AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Fetches a JSON array from the path as this user and maps each element to its string field
     * key; e.g. a reply of [{"token":"t1"},{"token":"t2"}] gives ["t1","t2"].
     */
    private fun tokens(me: TestUser, path: String, key: String = "token") =
        JsonParser.parseString(me.call("GET", path)).asJsonArray.map { it.asJsonObject[key].asString }

    @Test
    fun aGuestIsFoundInTheGuestsAndBefriendedProposedBlockedWrittenAndCalledThenTheBlockedListUnblocks() {
        val me = TestUser(server, "79005000001", "mira")
        // also stores the peer in the field so teardown closes it.
        val guest = CallPeer(server, "79005000002", "gostya", me.token).also { peer = it }
        val foe = TestUser(server, "79005000003", "vrednyi")
        server.call(guest.sid, "GET", "api/clients/${me.token}") // the guest looks at my profile
        // Blocks a third user before the UI starts, so the blocked list later holds two entries.
        me.call("POST", "blocked/${foe.token}", "{}")
        with(startAs(me)) {
            tapFirst("Профиль")
            click("Гости профиля")
            click("gostya")
            waitFor("@gostya")
            click("В друзья")
            waitFor("Удалить из друзей")
            // Once the button has turned into remove, the friends list must hold the guest alone.
            assertEquals(listOf(guest.token), tokens(me, "friends"))
            click("Предложить стать парой")
            waitFor("Предложение отправлено")
            // The pair request is checked from the guest's side, by its session id: its single
            // entry's from field must be my token.
            assertEquals(listOf(me.token), JsonParser.parseString(server.call(guest.sid, "GET", "api/pair/requests")).asJsonArray.map { it.asJsonObject["from"].asString })
            click("Заблокировать")
            waitFor("Разблокировать")
            // The expected order puts the earlier block first; list equality fails if the server
            // returns the two tokens the other way round.
            assertEquals(listOf(foe.token, guest.token), tokens(me, "blocked"))
            // writing to someone I blocked asks to unblock first
            click("Написать")
            waitFor("Вы заблокировали этого пользователя")
            // Unblocking from the prompt must lead on into the chat with the guest and take the
            // guest off the blocked list, leaving only the earlier entry.
            click("Разблокировать")
            waitFor("Сообщение")
            waitFor("gostya")
            assertEquals(listOf(foe.token), tokens(me, "blocked"))
            click("Назад")
            click("Позвонить")
            waitFor("Вызов...")
            // The peer must receive the call offer, and after hanging up it must receive call-end,
            // before the profile shows the call button again.
            guest.await("call-offer")
            click("Завершить")
            guest.await("call-end")
            waitFor("Позвонить")
            click("Назад")
            click("Назад")
            click("Чёрный список")
            waitFor("vrednyi")
            click("Разблокировать")
            // Unblocking the last entry must empty both the list on screen and the list on the
            // server.
            waitFor("Список пуст")
            assertEquals(emptyList<String>(), tokens(me, "blocked"))
        }
    }

    @Test
    fun themeAndBackgroundStayAfterARestartAndANewerBuildIsOfferedAndInstalled() {
        val me = TestUser(server, "79005000011", "nastroika")
        // 4096 bytes that count 0 to 255 over and over (index 256 wraps to byte 0), so a short or
        // reordered download fails the final comparison.
        val apk = ByteArray(4096) { it.toByte() }
        // Publishes the package under 140 and "1.7.22"; the offer text later names the latter.
        server.publishApk(140, "1.7.22", apk)
        with(startAs(me)) {
            tapFirst("Профиль")
            click("Настройки")
            click("Тема")
            click("Светлая")
            click("Фон")
            // the background picture is for official accounts only
            click("Официальный")
            waitFor("только официальным аккаунтам")
            click("Понятно")
            // The slider has no label, so the last node with a SetProgress action is set straight
            // to 20, which the screen then shows as blur 20.
            nodes().filter { it.config.contains(SemanticsActions.SetProgress) }.last().config[SemanticsActions.SetProgress].action!!(20f)
            settle()
            click("Готово")
            waitFor("размытие 20")
        }
        // first() reads the current value of each ThemeManager flow, so the chosen theme and blur
        // must already be stored.
        assertEquals(ThemeManager.ThemeMode.LIGHT, runBlocking { ThemeManager.getThemeMode(app).first() })
        assertEquals(20f, runBlocking { ThemeManager.getBackground(app).first() }.blur)
        // Closing all drivers and starting a new one restarts the UI, so what is shown below must
        // come from storage.
        AppDriver.closeAll()
        with(startAs(me)) {
            tapFirst("Профиль")
            click("Настройки")
            waitFor("размытие 20")
            assertTrue(shows("Светлая"))
            assertEquals(bgMainLight.toArgb(), activity.window.navigationBarColor) // the light theme is on
            click("Проверить обновления")
            waitFor("MILANA 1.7.22 готова к установке")
            click("Обновить")
            // Allowing opens the system screen for unknown sources; the test then grants the
            // install permission itself, in place of the user on that screen.
            click("Разрешить")
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            val committed = ArrayList<Boolean>()
            // Only onFinished records anything: it appends each session's success, so the test can
            // require exactly one successful commit.
            app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
                override fun onCreated(id: Int) {}
                override fun onBadgingChanged(id: Int) {}
                override fun onActiveChanged(id: Int, active: Boolean) {}
                override fun onProgressChanged(id: Int, progress: Float) {}
                override fun onFinished(id: Int, success: Boolean) { committed += success }
            }, android.os.Handler(Looper.getMainLooper()))
            // The second attempt, now permitted, downloads the file and commits the session.
            click("Проверить обновления")
            click("Обновить")
            // Robolectric's installer takes the committed session at once (and answers without a status)
            waitUntil { committed == listOf(true) }
            // The file saved in the cache dir must hold exactly the published bytes.
            assertTrue(apk.contentEquals(java.io.File(app.cacheDir, "update.apk").readBytes()))
        }
    }
}
