/*
 * Drives the app under Robolectric against a stub server that starts once for the class, to check
 * push and background connectivity. The first test signs in through the UI and waits for the
 * Firebase token to reach the server. It then stops the activity, feeds two push payloads straight
 * into the messaging service and reads the titles of the posted notifications. The second test
 * starts from a saved session and checks that the connection service was started and brings the
 * user back online after the socket is dropped. It then raises an uncaught exception and records
 * an ANR exit before running onCreate again, and expects both reports on the server.
 */
package ru.syvano.app.jobs

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivityManager
import ru.syvano.app.AppDriver
import ru.syvano.app.MilanaApp
import ru.syvano.app.TestServer
import ru.syvano.app.service.ConnectionService
import ru.syvano.app.service.MilanaFirebaseService
import ru.syvano.app.waitUntil
import stubs.server.StubServer

/** Push, the background connection and crash logs: what keeps the app reachable and what it reports. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PushJobsTest {
    companion object {
        /**
         * Shared by every test in the class: JUnit runs startServer before any test, and the tests
         * read users, codes, tokens and crash reports from it.
         */
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /**
     * A getter, so each access returns the application of the running test rather than one
     * captured when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MilanaApp
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Runs after each test: it closes the drivers, then runs the tasks still queued on the main
     * looper so they do not spill past the test.
     */
    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Builds the messaging service with a fresh Intent whose extras are the given pairs, then runs
     * create and startCommand(0, 1), so no real delivery is needed; e.g. push("type" to "chat")
     * puts the single string extra type=chat.
     */
    private fun push(vararg data: Pair<String, String>) = Robolectric.buildService(MilanaFirebaseService::class.java,
        Intent().apply { data.forEach { putExtra(it.first, it.second) } }).create().startCommand(0, 1)

    @Test
    fun afterSignInThePushTokenIsRegisteredAndACallPushAndAChatPushRaiseTheirNotifications() {
        // Clearing prefs stops a session left in storage from skipping the phone sign-in screens
        // that follow.
        runBlocking { app.prefs.clearAll() }
        val phone = "79003330001"
        val me = server.addUser(phone, nickname = "anna")
        with(AppDriver()) {
            type("Номер телефона", phone)
            click("Получить код")
            // The SMS code is read from the server; !! fails the test at once if no code was
            // issued for this phone.
            type("Код", server.smsCode(phone)!!)
            click("Войти")
            waitFor("Город")
            val fcm = FirebaseMessaging.getInstance().token.result
            // The registered set must equal exactly this device's token, so a missing, stale or
            // extra token keeps the wait going.
            waitUntil(20_000) { server.pushTokens(me) == setOf(fcm) }

            // Pausing and stopping the activity means both pushes arrive while the app is in the
            // background.
            controller.pause().stop()
            push("type" to "call", "from" to "caller-1", "callType" to "audio", "callerName" to "Борис")
            push("type" to "chat", "chatToken" to "chat-7", "title" to "Вера", "body" to "Привет")
            // Reads the android.title extra, where a notification keeps its content title, from
            // every notification the shadow manager holds.
            val titles = shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.title").toString() }
            // containsAll ignores order and extra entries, so other notifications posted meanwhile
            // do not fail the check.
            assertTrue(titles.containsAll(listOf("Борис", "Вера")))
        }
    }

    @Test
    fun theConnectionServiceBringsTheSocketBackInTheBackgroundAndACrashLogReachesTheServerOnTheNextStart() {
        runBlocking { app.prefs.clearAll() }
        val me = server.addUser("79003330002", nickname = "vera")
        // Saving a session directly makes the app open signed in, so the main screen appears
        // without the sign-in steps.
        runBlocking { app.prefs.saveSession(server.login(me), me, "", "client") }
        with(AppDriver()) {
            waitFor("Главная")
            // Drains the application's queue of started services; generateSequence stops at the
            // first null, so the name of every started service is collected, not just the first.
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
            assertTrue(ConnectionService::class.java.name in started)
            waitUntil { server.isOnline(me) }

            controller.pause().stop()
            // With the activity stopped, the client drops its own socket, and the server must see
            // the user offline before the service is started.
            activity.wsClient.disconnect()
            waitUntil { !server.isOnline(me) }
            // Creates and starts the service directly; get() returns the instance so its shadow
            // can report the foreground notification it set.
            val service = Robolectric.buildService(ConnectionService::class.java).create().startCommand(0, 1).get()
            waitUntil { server.isOnline(me) }
            // android.text is the content text of the foreground notification.
            assertEquals("На связи", shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString())
        }

        // Counts the reports already on the server so the checks below look only at reports sent
        // from here on, via drop(crashes).
        val crashes = server.crashCount
        // Hands an exception to the default uncaught-exception handler, as a real crash would,
        // without throwing on the test thread; !! fails if no handler is set.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // the system also kept the end of an earlier run: an ANR
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder
            .newBuilder().setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis()).build())
        // onCreate runs again as the app's next start, which is when both the stored crash and the
        // exit record must be sent.
        app.onCreate()
        // The crash report must carry the exception's type and message, and the ANR must arrive as
        // a separate report beginning "EXITINFO reason=ANR".
        waitUntil { server.crashStacks.drop(crashes).any { "IllegalStateException: boom" in it } }
        waitUntil { server.crashStacks.drop(crashes).any { it.startsWith("EXITINFO reason=ANR") } }
    }
}
