/*
 * Turns a stats report into the loudest media-source audioLevel and resumes the waiting
 * continuation with it, or with null if no entry qualifies.
 */
package ru.syvano.app.webrtc

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/** Возобновляет корутину максимальным media-source audioLevel (наш микрофон, или null). */
internal class SourceLevelStatsCallback(
    private val cont: CancellableContinuation<Float?>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        var best: Float? = null
        for ((_, s) in report.statsMap) {
            if (s.type != "media-source") continue
            // Entries with no audioLevel or a non-numeric one are skipped, so levels 0.1 and 0.4
            // give 0.4.
            val v = (s.members["audioLevel"] as? Number)?.toFloat() ?: continue
            if (best == null || v > best) best = v
        }
        // isActive is false once the continuation is cancelled or already resumed, so no second
        // resume happens.
        if (cont.isActive) cont.resume(best, SourceLevelCancelHandler)
    }
}
