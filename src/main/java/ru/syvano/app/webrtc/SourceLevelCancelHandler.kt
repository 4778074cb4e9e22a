/*
 * Supplies a no-op cancellation handler used when resuming the source audio-level continuation.
 */
package ru.syvano.app.webrtc

import kotlin.coroutines.CoroutineContext

internal object SourceLevelCancelHandler : (Throwable, Float?, CoroutineContext) -> Unit {
    override fun invoke(cause: Throwable, value: Float?, context: CoroutineContext) {}
}
