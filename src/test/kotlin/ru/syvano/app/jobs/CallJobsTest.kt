/*
 * Tests calls end to end. The app is one side; the other is a CallPeer with its own socket and
 * WebRTCManager. The tests cover an outgoing call from a chat and the daily limit, an incoming
 * call with video toggled and ended by the peer's reason, then rejected, and accepting or
 * rejecting from a background notification. They also cover device sync over the call's data
 * channel. Each test signs in a fresh user paired with a fresh peer, records the peer, and closes
 * it in the After step before the drivers close.
 */
package ru.syvano.app.jobs

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import ru.syvano.app.TestServer.call
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.db.entities.ProfileEntity
import ru.syvano.app.waitUntil
import ru.syvano.app.webrtc.addFrontCamera
import stubs.server.StubServer

/** Calls end to end: the signed-in user in the app, the other side played by a [CallPeer]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallJobsTest {
    companion object {
        lateinit var server: StubServer
        /**
         * A counter shared across tests. Each sign-in increments it, so the user's and bob's
         * phones and nicknames get the same four-digit suffix and never repeat within the class.
         */
        private var phones = 0

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /**
     * Read anew on each access as the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MilanaApp
    /**
     * Every peer made by signInWithBob, closed after the test.
     */
    private val peers = mutableListOf<CallPeer>()

    /**
     * Peers are closed first, so their sockets and WebRTC state are gone before the drivers close
     * and the main looper is idled.
     */
    @After
    fun drainMainLooper() { peers.forEach { it.close() }; AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /** Signs a new user in without the UI; returns their peer "bob" online. */
    private fun signInWithBob(): CallPeer {
        // Prefs are cleared, then the new user's session is saved, so the app opens signed in as
        // that user without going through the UI.
        runBlocking { app.prefs.clearAll() }
        val me = server.addUser("7900111%04d".format(++phones), nickname = "me$phones")
        runBlocking { app.prefs.saveSession(server.login(me), me, "", "client") }
        // Bob is created knowing the user's token, so his frames are addressed to the app's user.
        return CallPeer(server, "7900222%04d".format(phones), "bob$phones", me).also { peers += it }
    }

    /**
     * Launches MainActivity with a chat_token extra, so the app opens straight into the chat with
     * that user.
     */
    private fun chat(with: String) = AppDriver(Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("chat_token", with)).setup())

    /**
     * True if any node's content description contains the name. The avatar is found this way
     * because it carries no text.
     */
    private fun AppDriver.showsImageOf(name: String) =
        nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(name) }

    @Test
    fun anOutgoingCallFromAChatRingsConnectsShowsThePeerAndHangsUpThenTheDailyLimitLeadsBackToTheChat() {
        val bob = signInWithBob()
        // Gives bob an avatar, so the ringing screen has a picture to show.
        server.call(bob.sid, "POST", "api/client/profile", """{"avatar":"data:image/png;base64,iVBORw0KGgo="}""")
        with(chat(bob.token)) {
            click("Позвонить")
            waitFor("Вызов...")
            // Bob must receive the offer before answering, because answer uses the offer stored
            // from that frame.
            bob.await("call-offer")
            assertTrue(showsImageOf(bob.nick))
            bob.answer()
            // "00:0" matches the call timer's first seconds, so this waits for the connection.
            waitFor("00:0")
            assertTrue(shows(bob.nick))
            screenshot("call-connected")
            click("Завершить")
            bob.await("call-end")
            // Waits until the app has reported an end trace to the server's crash stacks, so the
            // call has fully ended before the next attempt.
            waitUntil { server.crashStacks.any { it.startsWith("CALL-TRACE [end]") } }
            waitFor("Позвонить")

            // Adds ten minutes of call time for the app's user, so the next call hits the daily
            // limit.
            server.addCallTime(bob.me, 10 * 60_000L)
            click("Позвонить")
            waitFor("Лимит звонков")
            assertTrue(shows("Ваш лимит 10 минут в день превышен"))
            click("Понятно")
            waitFor("Позвонить")
            // Bob saw only one call-offer, so the call refused by the limit was never offered.
            assertEquals(1, bob.seen.count { it == "call-offer" })
        }
    }

    @Test
    fun anIncomingCallIsAcceptedTurnsVideoOnTwiceEndsWithThePeersReasonAndTheNextOneIsRejected() {
        val bob = signInWithBob()
        with(AppDriver()) {
            waitFor("Главная")
            // Bob calls only once the server sees the app's user online.
            waitUntil { server.isOnline(bob.me) }
            bob.call()
            waitFor("Входящий звонок...")
            waitFor(bob.nick)
            click("Принять")
            waitFor("00:0")

            // Camera permission and a front camera are given before the first tap on "Видео".
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            addFrontCamera(app)
            // Each tap renegotiates media, and bob receives one media offer per tap. The videoOn
            // values, in order, must be true, false, true.
            click("Видео")
            waitUntil { bob.videoOffers().size == 1 }
            click("Камера")
            waitUntil { bob.videoOffers().size == 2 }
            click("Видео")
            waitUntil { bob.videoOffers().size == 3 }
            assertEquals(listOf(true, false, true), bob.videoOffers())

            // Bob ends the call with the "network" reason, which the app shows as the
            // lost-connection message.
            bob.hangUp("network")
            waitFor("Соединение потеряно, проверьте интернет")
            click("Завершить")

            bob.call()
            waitFor("Входящий звонок...")
            click("Отклонить")
            bob.await("call-reject")
            settle()
            // After the rejection there is no "Принять" button left, so the incoming screen has
            // gone.
            assertFalse(shows("Принять"))
        }
    }

    /** Rings from [bob] with the app in the background; returns what the notification's [button] opens. */
    private fun AppDriver.ringInBackground(bob: CallPeer, button: String): Intent {
        val nm = app.getSystemService(NotificationManager::class.java)
        waitFor("Главная")
        waitUntil { server.isOnline(bob.me) }
        // Pausing and stopping the activity puts the app in the background before bob rings.
        controller.pause().stop()
        bob.call()
        // Waits for a notification with actions; exactly one must exist, and its title must carry
        // bob's nickname.
        waitUntil { shadowOf(nm).allNotifications.any { it.actions?.isNotEmpty() == true } }
        val n = shadowOf(nm).allNotifications.single { it.actions?.isNotEmpty() == true }
        assertTrue(n.extras.getCharSequence("android.title").toString().contains(bob.nick))
        // Returns the intent saved in the pending intent of the action titled with the given
        // button.
        return shadowOf(n.actions.single { it.title == button }.actionIntent).savedIntent
    }

    @Test
    fun aCallInTheBackgroundRaisesItsNotificationAndAcceptingFromItConnects() {
        val bob = signInWithBob()
        with(AppDriver()) {
            // Delivers the notification's intent as a new intent, then starts and resumes the
            // activity, as a tap on the button would.
            controller.newIntent(ringInBackground(bob, "Принять")).start().resume()
            waitFor("00:0")
            click("Завершить")
            bob.await("call-end")
        }
    }

    @Test
    fun rejectingACallFromItsNotificationEndsItWithoutTheCallScreen() {
        val bob = signInWithBob()
        with(AppDriver()) {
            controller.newIntent(ringInBackground(bob, "Отклонить")).start().resume()
            bob.await("call-reject")
            settle()
            // Neither the accept button nor the incoming-call text appears: rejecting from the
            // notification skips the call screen.
            assertFalse(shows("Принять") || shows("Входящий звонок"))
        }
    }

    @Test
    fun syncingDevicesDuringACallAsksTheOtherSideOverTheDataChannelAndStoresTheProfileItSends() {
        val bob = signInWithBob()
        with(AppDriver()) {
            waitFor("Главная")
            waitUntil { server.isOnline(bob.me) }
            bob.call()
            click("Принять")
            waitFor("00:0")
            // Back leaves the call screen while the call stays up, so the profile's device sync
            // can use the open data channel.
            activity.onBackPressedDispatcher.onBackPressed()
            click("Профиль")
            scrollTo("Устройства")
            click("Устройства")
            click("Синхронизировать")
            // Sync sends both requests over the data channel, and bob collects them in data.
            waitUntil { bob.data.containsAll(listOf("SYNC_PROFILE_REQ", "SYNC_CHAT_REQ")) }
            bob.rtc.sendData("SYNC_PROFILE_REQ") // asked back: my profile, as the profile screen loaded it, is the answer
            // The reply is the app's profile, identified by the nickname this test signed in with.
            waitUntil { bob.data.any { it.startsWith("SYNC_PROFILE_RES") && "\"nickname\":\"me$phones\"" in it } }
            // Bob answers with a profile of his own, under his token, with a changed nickname.
            bob.rtc.sendData("SYNC_PROFILE_RES" + Gson().toJson(ProfileEntity(bob.me, nickname = "synced")))
            // Opens the app's database through a separate handle to read what the sync stored.
            val db = MilanaDatabase.create(app)
            waitUntil { runBlocking { db.profileDao().getProfile(bob.me) }?.nickname == "synced" }
        }
    }
}
