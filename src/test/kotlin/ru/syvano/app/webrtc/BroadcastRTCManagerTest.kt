/*
 * Connects two BroadcastRTCManager instances in one process by wiring each one's callbacks into
 * the other's handlers. The host addresses the viewer leg as "v1", and the viewer names its
 * speaker "host". The test passes once the viewer reports a remote track from "host" and holds its
 * video track.
 */
package ru.syvano.app.webrtc

import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BroadcastRTCManagerTest {
    @Test
    fun hostOffersToAViewerLegThatAnswersAndReceivesTheVideo() {
        val app = RuntimeEnvironment.getApplication()
        addFrontCamera(app)
        val host = BroadcastRTCManager(app)
        val viewer = BroadcastRTCManager(app)
        val trackFrom = AtomicReference<String>()
        host.initCallbacks(
            onHostOffer = { sdp, _ -> viewer.handleWatchOffer(sdp, "host") }, onSpeakerOffer = { _, _ -> },
            onHostIce = { json, _ -> viewer.handleWatchIce(json, "host") },
            onWatchOffer = { _, _ -> }, onWatchIce = { _, _ -> }, onRemoteTrack = { _, _ -> }, onError = {})
        viewer.initCallbacks(
            onHostOffer = { _, _ -> }, onSpeakerOffer = { _, _ -> }, onHostIce = { _, _ -> },
            onWatchOffer = { answer, _ -> host.handleHostAnswer("v1", answer) },
            onWatchIce = { json, _ -> host.handleHostIce("v1", json) },
            onRemoteTrack = { _, speaker -> trackFrom.set(speaker) }, onError = {})

        // The viewer starts watching before the host exists, so the offer that comes later has a
        // leg to land on.
        viewer.startWatch(null, video = true, speaker = "host")
        // startHost returns non-null when it succeeds with video, and the front camera registered
        // above supplies it.
        assertNotNull(host.startHost(useVideo = true))
        // the host also listens to an audio-only guest: its own camera still goes to the next viewer
        host.startWatch(null, video = false, speaker = "guest")
        // Adding the viewer makes the host send its offer, and the answer and ICE come back
        // through v1.
        host.addHostViewer("v1")
        // awaitMain fails after five seconds if the track never shows up.
        awaitMain("the host's video on the viewer leg") { trackFrom.get() == "host" && viewer.watchVideoTrack("host") != null }
        host.release()
        viewer.release()
    }
}
