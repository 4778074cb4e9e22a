/*
 * Runs a peer-to-peer profile sync over the WebRTC data channel using plain string messages: a
 * bare type tag is a request, and a tag followed by JSON is a response. On construction it
 * collects webRtcManager.dataFlow on an IO coroutine and passes each message to
 * handleIncomingSignal, which starts a separate IO coroutine per message. startSync sends both
 * request tags. A peer running the same handler answers a profile request with its stored profile,
 * which the receiver turns back into an entity with Gson and upserts into the local database.
 */
package ru.syvano.app.data.repository

import android.util.Log
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import ru.syvano.app.data.db.MilanaDatabase
import ru.syvano.app.data.db.entities.ProfileEntity
import ru.syvano.app.util.PrefsManager
import ru.syvano.app.webrtc.WebRTCManager

// Exchanges profile and chat sync messages with the peer over the WebRTC data channel.
@Singleton
class SyncEngine @Inject constructor(
    private val db: MilanaDatabase,
    private val webRtcManager: WebRTCManager,
    private val gson: Gson,
    private val prefs: PrefsManager
) {
    companion object {
        private const val TAG = "SyncEngine"
        
        /**
         * Requests go out as the bare tag. Responses append JSON directly after the tag with no
         * separator, for example "SYNC_PROFILE_RES{...}".
         */
        private const val TYPE_PROFILE_REQ = "SYNC_PROFILE_REQ"
        private const val TYPE_PROFILE_RES = "SYNC_PROFILE_RES"
        private const val TYPE_CHAT_REQ = "SYNC_CHAT_REQ"
        private const val TYPE_CHAT_RES = "SYNC_CHAT_RES"
    }

    init {
        // Observe incoming messages from WebRTCManager
        CoroutineScope(Dispatchers.IO).launch {
            // collect suspends for as long as the flow emits, so this coroutine keeps running; its
            // scope is not stored, so nothing here can cancel it.
            webRtcManager.dataFlow.collect { data ->
                handleIncomingSignal(data)
            }
        }
    }

    /**
     * Starts the synchronization process by requesting profile and chat data from the peer.
     */
    fun startSync() {
        Log.d(TAG, "Initiating P2P Sync...")
        sendSignal(TYPE_PROFILE_REQ)
        sendSignal(TYPE_CHAT_REQ)
    }

    /**
     * Handles incoming data packets from the P2P channel.
     */
    fun handleIncomingSignal(data: String) {
        Log.d(TAG, "Incoming signal: $data")
        // Request tags are matched exactly and response tags by prefix; a message matching no
        // branch is ignored. Each branch launches its own unscoped coroutine, so messages that
        // arrive close together may be handled concurrently.
        when {
            data == TYPE_PROFILE_REQ -> {
                CoroutineScope(Dispatchers.IO).launch { sendProfileData() }
            }
            data.startsWith(TYPE_PROFILE_RES) -> {
                // Removes the tag so only the JSON payload is parsed.
                val json = data.substring(TYPE_PROFILE_RES.length)
                CoroutineScope(Dispatchers.IO).launch { processProfileData(json) }
            }
            data == TYPE_CHAT_REQ -> {
                CoroutineScope(Dispatchers.IO).launch { sendChatDelta() }
            }
            data.startsWith(TYPE_CHAT_RES) -> {
                val json = data.substring(TYPE_CHAT_RES.length)
                CoroutineScope(Dispatchers.IO).launch { processChatData(json) }
            }
        }
    }

    private fun sendSignal(type: String) {
        webRtcManager.sendData(type)
    }

    private suspend fun sendProfileData() {
        // Looks the profile up by the current token, or by an empty string when the token flow
        // emits nothing; if no profile is found, no response is sent.
        val profile = db.profileDao().getProfile(prefs.token.firstOrNull().orEmpty())
        if (profile != null) {
            val json = gson.toJson(profile)
            webRtcManager.sendData("$TYPE_PROFILE_RES$json")
        }
    }

    private suspend fun processProfileData(json: String) {
        // Any exception from parsing or from the upsert is logged here and not rethrown.
        try {
            val profile = gson.fromJson(json, ProfileEntity::class.java)
            db.profileDao().upsertProfile(profile)
            Log.d(TAG, "Profile synced successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Profile sync error: ${e.message}")
        }
    }

    private suspend fun sendChatDelta() {
        Log.d(TAG, "Sending chat delta...")
    }

    private suspend fun processChatData(json: String) {
        Log.d(TAG, "Processing chat data...")
    }
}
