/*
 * Provides a no-op three-argument cancellation handler for continuations resumed with a Void?
 * value.
 */
package ru.syvano.app.webrtc

import kotlin.coroutines.CoroutineContext

internal object InboundLevelVoidCancelHandler : (Throwable, Void?, CoroutineContext) -> Unit {
    override fun invoke(cause: Throwable, value: Void?, context: CoroutineContext) {}
}
