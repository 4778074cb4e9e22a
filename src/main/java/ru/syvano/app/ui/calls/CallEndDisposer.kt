/*
 * Cleans up when a Compose effect is disposed. It first stops the ringtone, then cancels the call
 * notification for this peer token.
 */
package ru.syvano.app.ui.calls

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import ru.syvano.app.service.CallNotifier
import ru.syvano.app.service.CallRingtone

internal class CallEndDisposer(private val context: Context, private val peerToken: String) : DisposableEffectResult {
    override fun dispose() {
        CallRingtone.stop()
        CallNotifier.cancelCallNotification(context, peerToken)
    }
}
