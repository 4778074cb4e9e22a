/*
 * Delayed reconnect for WebSocketClient, skipped if shouldReconnect is false once the delay ends.
 */
package ru.syvano.app.data.ws

import kotlinx.coroutines.flow.firstOrNull

/**
 * Внутреннее переподключение через заданную задержку
 */
internal suspend fun WebSocketClient.reconnectAfter(delay: Long) {
    kotlinx.coroutines.delay(delay)
    if (shouldReconnect) {
        val token = myToken
        // The sid falls back from cachedSid to the first stored sid value, then to mySid.
        val sid = prefs.cachedSid
            ?: kotlinx.coroutines.runBlocking { prefs.sid.firstOrNull() }
            ?: mySid
        connect(token, sid)
    }
}
