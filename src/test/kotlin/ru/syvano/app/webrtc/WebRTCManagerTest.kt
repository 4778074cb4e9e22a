/*
 * Provides two helpers shared by the webrtc tests: awaitMain, a polling wait that idles the main
 * looper, and addFrontCamera. It also tests WebRTCManager with two instances wired back to back.
 * wire routes the caller's offers and ICE to the callee, and the callee's answers and ICE back,
 * recording offers, media answers and candidates so the SDP text can be checked. connect starts an
 * audio call and waits until both sides report connected.
 */
package ru.syvano.app.webrtc

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.room.Room
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.SurfaceViewRenderer
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.db.entities.ProfileEntity
import ru.syvano.app.data.repository.SyncEngine

/** Runs the main looper until cond holds: the stand-in engine calls back on its own threads. */
internal fun awaitMain(what: String, cond: () -> Boolean) {
    // Five seconds from now. check throws IllegalStateException naming what was awaited once this
    // passes.
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Idling runs the main-looper tasks queued so far. The short sleep then gives the engine's
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

internal fun addFrontCamera(app: Application) {
    // A front-facing camera with id "0", registered on the shadow CameraManager.
    val front = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
    shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", front)
}

@RunWith(RobolectricTestRunner::class)
class WebRTCManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val caller = WebRTCManager(app)
    private val callee = WebRTCManager(app)
    private val offers = mutableListOf<String>()
    private val mediaAnswers = mutableListOf<String>()
    private val candidates = mutableListOf<String>()

    /**
     * Each candidate is recorded before it is handed over, so tests can count candidates from both
     * sides.
     */
    private fun relay(json: String, to: WebRTCManager) {
        candidates += json
        val c = JsonParser.parseString(json).asJsonObject
        to.handleIceCandidate(c["sdpMid"].asString, c["sdpMLineIndex"].asInt, c["candidate"].asString)
    }

    private fun connect() {
        caller.startCall(isVideo = false)
        awaitMain("both sides connected") { caller.state.value.isConnected && callee.state.value.isConnected }
    }

    @Before
    fun wire() {
        addFrontCamera(app)
        // The caller's answerReady is empty and the callee's offerReady is empty, so only the
        // caller ever offers.
        caller.initialize(
            offerReady = { offers += it; callee.handleOffer(it) }, answerReady = {},
            iceCandidate = { relay(it, callee) },
            mediaOfferReady = { offers += it; callee.handleOffer(it, media = true) }, callEnded = {})
        callee.initialize(
            offerReady = {}, answerReady = { caller.handleAnswer(it) }, iceCandidate = { relay(it, caller) },
            mediaAnswerReady = { mediaAnswers += it; caller.handleAnswer(it) }, callEnded = {})
    }

    @After
    fun close() { caller.dispose(); callee.dispose() }

    @Test
    fun offerAnswerAndIceConnectBothSides() {
        connect()
        assertTrue(offers.single().contains("m=audio"))
        assertFalse(offers.single().contains("m=video"))
        awaitMain("a candidate from each side") { candidates.size == 2 }
        // a new call on the same manager, the microphone's track still there: the new connection sends it too
        caller.startCall(isVideo = false)
        awaitMain("the second offer") { offers.size == 2 }
        assertTrue(offers[1].contains("m=audio"))
    }

    @Test
    fun videoOnThenOffRenegotiatesTwice() {
        // The callee gets a remote renderer before connecting, with no local one.
        callee.setupRenderers(null, SurfaceViewRenderer(app))
        connect()
        // The second toggle comes while the first media offer is out: it is queued, then sent.
        assertTrue(caller.setVideoEnabled(true))
        assertTrue(caller.setVideoEnabled(false))
        awaitMain("two media answers") { mediaAnswers.size == 2 }
        assertTrue(offers[1].contains("m=video"))
        assertFalse(offers[2].contains("m=video"))
        assertTrue(callee.state.value.remoteVideoEnabled)
    }

    @Test
    fun dataChannelMessageReachesSyncEngineOnTheOtherSide() {
        // The dao read inside awaitMain runs on the test thread, which Robolectric treats as the
        // main thread.
        val db = Room.inMemoryDatabaseBuilder(app, MilanaDatabase::class.java).allowMainThreadQueries().build()
        // Built over callee and not kept. The test sees its work only through the database.
        SyncEngine(db, callee, Gson(), ru.syvano.app.util.PrefsManager(app))
        connect()
        val profile = Gson().toJson(ProfileEntity("ann", nickname = "Ann"))
        // The channel opens just after ICE connects, so the first sends may find it still opening.
        awaitMain("profile synced") {
            // The prefix is followed by the profile JSON. The message is sent again on each poll
            // until the row appears.
            caller.sendData("SYNC_PROFILE_RES$profile")
            runBlocking { db.profileDao().getProfile("ann") }?.nickname == "Ann"
        }
        db.close()
    }
}
