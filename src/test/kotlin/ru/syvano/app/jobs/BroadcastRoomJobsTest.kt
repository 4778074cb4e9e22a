/*
 * Checks the host's own room by driving the real app under Robolectric against a test server. The
 * three tests cover a follower appearing among the host's souls, room settings being saved to
 * prefs and then used by the next broadcast, and a pair's ceremony running from recording through
 * the shared nick and both signatures to the certificate. The companion starts one StubServer for
 * the whole class. Each test builds its users through the server and Peer sockets, then saves a
 * session so the app opens already signed in, and then drives the screens through AppDriver. After
 * every test, drainMainLooper closes the drivers and runs what is still queued.
 */
package ru.syvano.app.jobs

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Binder
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.File
import android.os.SystemClock
import android.view.MotionEvent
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import ru.syvano.app.AppDriver
import ru.syvano.app.MilanaApp
import ru.syvano.app.TestServer
import ru.syvano.app.TestServer.call
import ru.syvano.app.waitUntil
import ru.syvano.app.webrtc.addFrontCamera
import stubs.server.StubServer

/** The host's own room: the souls who follow them and the room's settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp") // a tall screen, so the lazy lists compose every row
class BroadcastRoomJobsTest {
    /**
     * The server is shared by every test in the class. It must be started before any Peer or
     * addUser call, so each test keeps to its own phone numbers to avoid clashing with users made
     * by the others.
     */
    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic fun startServer() { server = TestServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.shutdown()
    }

    /**
     * Robolectric's application, cast so the tests can read and write the app's prefs directly.
     */
    private val app = RuntimeEnvironment.getApplication() as MilanaApp

    /**
     * Drivers are closed first, and then the main looper is idled. Anything they left queued runs
     * here instead of leaking into the next test.
     */
    @After
    fun drainMainLooper() { AppDriver.closeAll(); shadowOf(Looper.getMainLooper()).idle() }

    /** The app's user, already followed by [fan] from an earlier broadcast, signed in at home. */
    private fun followedHost(phone: String, fan: Peer): String {
        // Prefs are cleared before anything else, so no session or room settings from an earlier
        // test reach the app.
        runBlocking { app.prefs.clearAll() }
        val me = server.addUser(phone, nickname = "host$phone")
        // A socket of the host's own opens a broadcast, so the fan has something to join and
        // follow.
        val earlier = Peer(server, me)
        val id = earlier.start("Раньше")
        // The fan joins and waits for the joined frame, so the follow below is made while the host
        // is live.
        fan.send("type" to "broadcast-join", "id" to id)
        fan.next("broadcast-joined")
        // The follow is made over REST with the fan's session; the body names the host by token.
        server.call(fan.sid, "POST", "api/broadcast/follow", """{"host":"$me"}""")
        // Ending the broadcast and waiting for the confirmation means the app starts with no live
        // broadcast of the host's left over.
        earlier.send("type" to "broadcast-end", "id" to id)
        earlier.next("broadcast-ended")
        earlier.ws.close(1000, null)
        // The session comes from a fresh login of the host, so the app opens signed in as the host
        // the fan now follows.
        runBlocking { app.prefs.saveSession(server.login(me), me, "", "client") }
        return me
    }

    /**
     * The follower made by followedHost must be listed under "Мои души" after opening the
     * broadcasts tab and its souls section.
     */
    @Test
    fun aFollowerShowsAmongTheHostsSouls() {
        followedHost("79004440001", Peer(server, "79004440002", "soulmate"))
        with(AppDriver()) {
            waitFor("Трансляции")
            click("Трансляции")
            click("Души")
            waitFor("Мои души")
            waitFor("soulmate")
        }
    }

    @Test
    fun roomSettingsAreSavedAndUsedByTheNextBroadcast() {
        // Gives the emulated device a front camera, which starting the broadcast at the end of the
        // test relies on.
        addFrontCamera(app)
        val fan = Peer(server, "79004440004", "angelic")
        val me = followedHost("79004440003", fan)
        with(AppDriver()) {
            waitFor("Трансляции")
            click("Трансляции")
            click("Комната")
            // The fan is listed on the room screen, and the test waits for that row because it is
            // tapped later to choose the fan as an angel.
            waitFor("angelic")
            click("Мульти")
            type("Название комнаты", "Салон")
            // Content is registered for the cover Uri on the shadow resolver, so the app can read
            // the picked cover back from it.
            val cover = Uri.parse("content://ru.syvano.test/cover.png")
            shadowOf(app.contentResolver).registerInputStream(cover, ByteArrayInputStream(byteArrayOf(-119, 80, 78, 71)))
            click("Выбрать обложку")
            // Clicking the cover button starts an activity for a result. The test answers that
            // very intent with RESULT_OK and the Uri, as a picker would.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(cover))
            settle()
            click("Официальный")
            // The field labelled "…" takes the hunger value, which the assertion on roomHunger
            // below reads back as 5000.
            type("…", "5000")
            click("angelic")
            click("Сохранить")
            // Saving is asynchronous, so the test polls the stored room name before reading the
            // other settings synchronously.
            waitUntil { runBlocking { app.prefs.roomName("multi").first() } == "Салон" }
            assertEquals("multi", runBlocking { app.prefs.roomMode.first() })
            assertEquals("official", runBlocking { app.prefs.roomBg("multi").first() })
            assertEquals(5000, runBlocking { app.prefs.roomHunger.first() })
            click("Назад")
            // The start button's label carries the saved mode, so this click also checks that the
            // mode reached the home screen.
            click("Начать эфир (multi)")
            waitFor("● LIVE")
            // The counter shows 0 against the saved hunger, with 5000 written with a space between
            // groups.
            waitFor("0 / 5 000")
            // The fan's room list must hold exactly one room of this host; single fails on none or
            // on several.
            val room = fan.rooms().single { it["host"].asString == me }
            assertEquals("Салон", room["title"].asString)
            assertEquals("multi", room["bcastType"].asString)
            // The cover was uploaded: its URL lies under the server's files path rather than being
            // the local content Uri.
            assertTrue(room["cover"].asString.startsWith(server.url + "files/"))
            // The fan chosen on the room screen is the only angel, sent as its token.
            assertEquals(listOf(fan.token), room["angels"].asJsonArray.map { it.asString })
        }
    }

    /** Draws a stroke across the element showing [text], as a finger would. */
    private fun AppDriver.drawOn(text: String) {
        // Uses the bounds of the first node whose texts contain the given text, in window
        // coordinates to match what the decor view receives.
        val b = nodes().first { n -> texts(n).any { text in it } }.boundsInWindow
        // All events share this down time; each event's own time is offset from it.
        val t0 = SystemClock.uptimeMillis()
        (0..10).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Eleven events are sent: index 0 is DOWN, 10 is UP and the rest are MOVE. x runs from
            // left+10 to left+160 in 15px steps while y stays on the centre line, and the times
            // run from t0 to t0+200 ms in 20 ms steps.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 20L, action, b.left + 10 + i * 15f, b.center.y, 0))
            // The looper is idled after each event, so the UI handles it before the next one
            // arrives.
            shadowOf(Looper.getMainLooper()).idle()
        }
        settle()
    }

    /** The colour drawn at the middle of the element showing [text]. */
    private fun AppDriver.colourAt(text: String): Int {
        // Takes the centre of the first node whose texts contain the given text.
        val c = nodes().first { n -> texts(n).any { text in it } }.boundsInWindow.center
        // Reads the pixel at that centre from what the activity drew. Real pixels depend on the
        // class's native graphics mode.
        return drawn().getPixel(c.x.toInt(), c.y.toInt())
    }

    @Test
    fun aPairsCeremonyWalksItsStepsToANickBothSignaturesAndTheCertificate() {
        addFrontCamera(app)
        runBlocking { app.prefs.clearAll() }
        val me = server.addUser("79004440005", nickname = "bride")
        val sid = server.login(me)
        val partner = Peer(server, "79004440006", "groom")
        // The partner proposes and the app's user accepts over REST, so the two are a pair before
        // the app opens.
        server.call(partner.sid, "POST", "api/pair/propose", """{"to":"$me"}""")
        server.call(sid, "POST", "api/pair/respond", """{"from":"${partner.token}","accept":true}""")
        // Both sides are credited 500 before the ceremony starts.
        server.credit(me, 500)
        server.credit(partner.token, 500)
        runBlocking { app.prefs.saveSession(sid, me, "", "client") }
        with(AppDriver()) {
            waitFor("Трансляции")
            click("Трансляции")
            click("Обряд")
            waitFor("Церемония")
            // The ceremony room shows up in the partner's room list, flagged as a ceremony, and
            // its id is used for the joins and signs below.
            val room = partner.rooms().single { it["host"].asString == me }
            assertTrue(room["ceremony"].asBoolean)
            val id = room["id"].asString
            // The partner joins and waits for the joined frame, so the step, nick and sign frames
            // that follow reach it.
            partner.send("type" to "broadcast-join", "id" to id)
            partner.next("broadcast-joined")
            // the recording: consent granted (a projection token of the test's own: Robolectric has no capture service)
            click("Запись")
            // Consent to capture comes back as RESULT_OK with a projection extra. The Binder
            // answers any interface query with a default IMediaProjection.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, object : Binder() {
                    override fun queryLocalInterface(descriptor: String) = object : IMediaProjection.Default() {}
                }))
            waitFor("REC")
            // what the encoder wrote, at the path the recorder logs (Robolectric's MediaRecorder writes nothing)
            File(ShadowLog.getLogsForTag("CeremonyRec").last().msg.substringAfter("started -> ")).writeBytes(byteArrayOf(0, 0, 0, 24))
            click("Дальше →")
            // Each "Дальше →" advances the ceremony, and the partner is told the new step number;
            // the first press gives step 1.
            assertEquals(1, partner.next("ceremony-step")["step"].asInt)
            click("Дальше →")
            type("Общий ник", "Солнышки")
            click("Сохранить ник")
            // The saved nick reaches the partner as its own frame before the app shows it.
            assertEquals("Солнышки", partner.next("ceremony-nick")["nick"].asString)
            waitFor("Ник: Солнышки")
            click("Дальше →")
            // Signs with a finger stroke drawn across the signature area.
            drawOn("Распишись пальцем")
            click("Подписываю")
            partner.next("ceremony-signed")
            // The partner signs with one stroke of two points, each an (x, y) pair with values
            // below 1.
            partner.send("type" to "ceremony-sign", "id" to id, "strokes" to listOf(listOf(listOf(0.1, 0.2), listOf(0.3, 0.4))))
            waitFor("Партнёр подписал(а) ✓")
            // The done frame, carrying the certificate URL, is read only after both signatures are
            // in.
            val certUrl = partner.next("ceremony-done")["certUrl"].asString
            click("Дальше →")
            waitFor("Пара зарегистрирована!")
            waitFor("Образец свидетельства")
            // Polls the picture's centre colour until it equals the expected value, which shows
            // the certificate image has been drawn.
            waitUntil { colourAt("Образец свидетельства") == 0xFFF3E3C0.toInt() } // the stand-in's certificate picture came
            // The server's pair links must hold the same certificate URL and the nick chosen
            // above.
            val links = JsonParser.parseString(server.call(sid, "GET", "api/pair/links")).asJsonObject
            assertEquals(certUrl, links["certUrl"].asString)
            assertEquals("Солнышки", links["nick"].asString)
            // Tapping the REC indicator stops the recording, and the test then waits until a video
            // keyed by the user's token is listed.
            click("REC")
            waitUntil { JsonParser.parseString(server.call(sid, "GET", "api/pair/links")).asJsonObject["videos"].asJsonObject.has(me) }
        }
    }
}
