/*
 * Supplies a no-op cancellation handler used when resuming the inbound audio-level continuation.
 */
package ru.syvano.app.webrtc

import kotlin.coroutines.CoroutineContext

internal object InboundLevelCancelHandler : (Throwable, Float?, CoroutineContext) -> Unit {
    override fun invoke(cause: Throwable, value: Float?, context: CoroutineContext) {}
}
