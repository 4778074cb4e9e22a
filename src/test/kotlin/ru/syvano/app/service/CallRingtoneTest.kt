/*
 * Checks that CallRingtone builds one player for repeated starts and releases it on stop.
 * ShadowMediaPlayer is given a 30-second entry for the default ringtone URI so a player can load
 * it, and a create listener collects every MediaPlayer that is built.
 */
package ru.syvano.app.service

import android.media.MediaPlayer
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CallRingtoneTest {
    @Test
    fun ringsOnceUntilStopped() {
        val ctx = RuntimeEnvironment.getApplication()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Settings.System.DEFAULT_RINGTONE_URI),
            ShadowMediaPlayer.MediaInfo(30_000, 0))
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { player: MediaPlayer, shadow -> players += player to shadow }

        // Two starts for the same peer must build only one player, which is started and looping.
        CallRingtone.start(ctx, "peer-1")
        CallRingtone.start(ctx, "peer-1")
        assertEquals(1, players.size)
        val (player, shadow) = players[0]
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.state)
        assertTrue(player.isLooping)

        // Stopping twice must leave the player in END, the state after release, without failing.
        CallRingtone.stop()
        CallRingtone.stop()
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
    }
}
