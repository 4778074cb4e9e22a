package ru.syvano.app

import android.os.Looper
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
import ru.syvano.app.TestServer.call
import stubs.server.StubServer

/**
 * The program as it starts: MilanaApp and MainActivity against the in-process server. Also the
 * README's run command, which keeps the screenshots under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        lateinit var server: StubServer

        // Before the application is created: its components read the server setting.
        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun startsOnSignInAndANewUserWhoRegistersWithAnAvatarLandsOnHomeWithTheBottomBar() {
        val app = RuntimeEnvironment.getApplication() as MilanaApp
        // Clears any session left by other tests, so the app starts on sign-in.
        runBlocking { app.prefs.clearAll() }
        val phone = "79005550101"
        with(AppDriver()) {
            waitFor("Вход по SMS")
            screenshot("1-sign-in")
            click("Назад")
            type("Номер телефона", phone)
            click("Получить код")
            waitFor("Код подтверждения")
            type("Код подтверждения", server.smsCode(phone)!!)
            click("Подтвердить")
            type("Имя в приложении", "newbie")
            type("Ваше ФИО", "Новый Пользователь")
            type("Email", "newbie@example.org")
            click("Загрузить фото")
            // a picture that can no longer be opened (a cloud file gone) leaves the button to pick again
            val gone = androidx.core.content.FileProvider.getUriForFile(activity, "ru.syvano.app.fileprovider", java.io.File(activity.cacheDir, "gone.png"))
            // Answered by hand rather than with pickImage, which would write the file.
            shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(gone))
            settle()
            click("Загрузить фото")
            pickImage()
            waitFor("Аватар") // the picked picture's preview
            screenshot("2-register")
            click("Начать пользоваться бесплатно")
            waitFor("Город")
            screenshot("3-home")
            assertTrue(listOf("Главная", "Чаты", "Кошелёк", "Профиль").all { shows(it) })
            // Registration must have saved a sid; !! fails the test otherwise.
            val sid = runBlocking { app.prefs.sid.first() }!!
            val me = JsonParser.parseString(server.call(sid, "GET", "api/client/me")).asJsonObject
            // asString on a JSON boolean gives "true", so both values compare as strings.
            assertEquals(listOf("newbie", "true"), listOf(me["nickname"].asString, me["hasAvatar"].asString))
            // the server serves the picture as the new user's avatar
            okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(server.url + "avatar/" + me["token"].asString).build()).execute().use {
                assertEquals("image/jpeg", it.header("Content-Type"))
                // decodeStream returns null when the body is not a decodable image.
                assertTrue(android.graphics.BitmapFactory.decodeStream(it.body!!.byteStream()) != null)
            }
        }
    }
}
