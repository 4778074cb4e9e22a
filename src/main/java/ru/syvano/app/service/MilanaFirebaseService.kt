package ru.syvano.app.service

import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.model.PushBody
import ru.syvano.app.data.ws.WebSocketClient
import ru.syvano.app.util.PrefsManager
import javax.inject.Inject

/**
 * Push: a new token is stored and registered with the server; a data push becomes the incoming-call
 * or the message notification. Payload keys: type=call|chat; a call has from, callType, callerName;
 * a chat has chatToken, title, body.
 */
@AndroidEntryPoint
class MilanaFirebaseService : Hilt_MilanaFirebaseService() {

    @Inject lateinit var prefs: PrefsManager
    @Inject lateinit var api: MilanaApi

    override fun onNewToken(token: String) {
        CoroutineScope(Dispatchers.IO).launch {
            prefs.saveFcmToken(token)
            try {
                api.registerPushDevice(PushBody(fcmToken = token, platform = "android"))
            } catch (_: Exception) {}
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (data["type"]) {
            "call" -> {
                val from = data["from"] ?: return
                // In the foreground the socket already brought the offer to the call screen.
                if (!WebSocketClient.foreground)
                    CallNotifier.showCallNotification(this, from, data["callType"], data["callerName"])
            }
            "chat" -> {
                val chatToken = data["chatToken"] ?: return
                NotificationHelper.showNotification(this, data["title"] ?: chatToken.take(8), data["body"] ?: "Новое сообщение", chatToken)
            }
        }
    }
}
