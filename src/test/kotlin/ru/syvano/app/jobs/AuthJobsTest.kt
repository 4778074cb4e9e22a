/*
 * Drives the real app UI with AppDriver against one StubServer shared by the class. Prefs are
 * cleared before each test, and every screen is closed and the main looper drained after it. The
 * first test signs in by SMS after one wrong code, sets a PIN, signs out, and checks that the next
 * account gets the device's push token. The second starts signed in, with a server-side PIN, from
 * a chat notification intent, and checks that the chat stays hidden until the right PIN is
 * entered.
 */
package ru.syvano.app.jobs

import android.content.Intent
import android.os.Looper
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.syvano.app.AppDriver
import ru.syvano.app.MainActivity
import ru.syvano.app.MilanaApp
import ru.syvano.app.TestServer
import ru.syvano.app.waitUntil
import ru.syvano.app.TestServer.call
import stubs.server.StubServer

/** Sign-in, PIN and sign-out, through the running app against the in-process server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AuthJobsTest {
    companion object {
        lateinit var server: StubServer
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /**
     * A getter, so each use reads the application Robolectric holds for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MilanaApp

    @Before
    fun clearPrefs() = runBlocking { app.prefs.clearAll() }

    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Reads the sid the app has stored; it is null or empty once signed out.
     */
    private fun sid() = runBlocking { app.prefs.sid.first() }

    @Test
    fun smsSignInWithAWrongCodeThenTheRightOneThenSetAPinAndSignOut() {
        val phone = "79005550201"
        server.addUser(phone, nickname = "smsuser")
        with(AppDriver()) {
            type("Номер телефона", phone)
            click("Получить код")
            val code = server.smsCode(phone)!!
            // The wrong code is whichever of "1111" and "2222" differs from the real one, so the
            // first attempt always fails.
            type("Код", if (code == "1111") "2222" else "1111")
            click("Войти")
            waitFor("bad-code")
            type("Код", code)
            click("Войти")
            waitFor("Город")
            // A direct server call with the app's saved sid proves the app holds a working session
            // for this user.
            assertEquals("smsuser", JsonParser.parseString(server.call(sid()!!, "GET", "api/client/me")).asJsonObject["nickname"].asString)

            click("Профиль")
            click("Настройки")
            click("PIN-код")
            type("", "4321", 0)
            type("", "4321", 1)
            click("Сохранить")
            waitFor("Выйти или сменить аккаунт")
            assertTrue(runBlocking { app.prefs.pinEnabled.first() })
            // The server rejecting "1111" with bad-pin shows that the PIN saved in the app reached
            // the server.
            assertTrue(server.call(sid()!!, "POST", "api/client/verify-pin", """{"pin":"1111"}""").contains("bad-pin"))

            click("Выйти или сменить аккаунт")
            waitFor("Вход по SMS")
            assertTrue(sid().isNullOrEmpty())
            // the next account on this device gets the device's pushes
            val next = server.addUser("79005550203", nickname = "nextuser")
            type("Номер телефона", "79005550203")
            click("Получить код")
            type("Код", server.smsCode("79005550203")!!)
            click("Войти")
            // The push token is registered some time after login, so the server's record for the
            // new user is polled for up to 20 seconds.
            waitUntil(20_000) { server.pushTokens(next).isNotEmpty() }
        }
    }

    @Test
    fun aPinAccountStartsOnThePinScreenAndOnlyTheRightPinUnlocksIt() {
        val token = server.addUser("79005550202", nickname = "pinuser")
        val sid = server.login(token)
        server.call(sid, "POST", "api/client/pin", """{"pin":"2580"}""")
        // The saved session and pinEnabled are set before the activity starts, which puts the app
        // in the state of a PIN account that signed in earlier.
        runBlocking { app.prefs.saveSession(sid, token, "", "client"); app.prefs.setPinEnabled(true) }
        // started from a chat notification: the chat waits behind the PIN
        val bob = server.addUser("79005550204", nickname = "pinpeer")
        val fromNotification = Intent(app, MainActivity::class.java).putExtra("chat_token", bob)
        with(AppDriver(Robolectric.buildActivity(MainActivity::class.java, fromNotification).setup())) {
            waitFor("Введите 4-значный PIN-код")
            type("", "1111")
            click("Подтвердить")
            waitFor("bad-pin")
            // After a wrong PIN, neither the home screen nor the chat behind it may appear.
            assertTrue(!shows("Город") && !shows("pinpeer"))
            type("", "2580")
            click("Подтвердить")
            waitFor("pinpeer")
            // Going back from the chat opened by the notification lands on the home screen.
            click("Назад")
            waitFor("Город")
        }
    }
}
