/*
 * Keeps chat data in a local DAO cache and syncs it with the remote API, handing results back as
 * Result values or as Flows that callers observe. Reads are cache-first: when cached sessions or
 * messages exist they are returned at once and a background refresh is launched on the
 * repository's IO scope, otherwise the server is queried and its answer is written to the cache.
 * Messages are stored under a conversation key built from the user's own token, read from prefs,
 * and the peer token. Most edits and deletes change the cache before calling the API, while
 * message pinning calls the API first.
 */
package ru.syvano.app.data.repository

import android.util.Log
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import ru.syvano.app.data.api.MilanaApi
import ru.syvano.app.data.db.dao.ChatDao
import ru.syvano.app.data.db.entities.MessageEntity
import ru.syvano.app.data.db.entities.SessionEntity
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.ChatNote
import ru.syvano.app.data.model.ChatSession
import ru.syvano.app.data.model.CitySummary
import ru.syvano.app.data.model.EditMessageBody
import ru.syvano.app.data.model.FileInfo
import ru.syvano.app.data.model.Product
import ru.syvano.app.data.model.ReactionBody
import ru.syvano.app.data.model.SendMessageBody
import ru.syvano.app.data.model.SkySummary
import ru.syvano.app.data.model.SuggestBody
import ru.syvano.app.data.model.UploadBody
import ru.syvano.app.data.ws.WsMessage
import ru.syvano.app.util.PrefsManager

@Singleton
class ChatRepository @Inject constructor(
    private val api: MilanaApi,
    private val prefs: PrefsManager,
    private val chatDao: ChatDao
) {
    /**
     * SupervisorJob keeps one failed background sync from cancelling the scope for later launches;
     * the sync functions also catch their own exceptions.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * runBlocking blocks the calling thread until the token flow yields its first value, and falls
     * back to an empty string when that value is null or the flow ends without emitting one.
     */
    private fun getMyToken(): String = runBlocking { prefs.token.firstOrNull() ?: "" }

    fun observeSessions(): Flow<List<ChatSession>> = chatDao.observeSessions().map { it.map { it.toModel() } }
    /**
     * The conversation key is computed once, when the flow is created, so a later token change
     * does not re-key a flow that is already being collected.
     */
    fun observeMessages(token: String): Flow<List<ChatMessage>> =
        chatDao.observeMessages(MessageEntity.convKey(getMyToken(), token)).map { it.map { it.toModel() } }

    /**
     * A non-empty cache wins even if it is stale; the launched sync is fire-and-forget, and its
     * fresh rows reach the UI only through observeSessions. Only an empty cache waits on the
     * network, and a network failure then comes back as Result.failure.
     */
    suspend fun getSessions(): Result<List<ChatSession>> {
        val cached = chatDao.getSessions()
        if (cached.isNotEmpty()) {
            scope.launch { syncSessionsFromServer() }
            Log.d("ChatRepo", "getSessions from cache: ${cached.size}")
            return Result.success(cached.map { it.toModel() })
        }
        return try {
            Log.d("ChatRepo", "getSessions from server")
            val sessions = api.getChatSessions()
            chatDao.upsertSessions(sessions.map { SessionEntity.fromModel(it) })
            Log.d("ChatRepo", "getSessions OK: count=${sessions.size}")
            Result.success(sessions)
        } catch (e: Exception) {
            Log.e("ChatRepo", "getSessions FAILED", e)
            Result.failure(e)
        }
    }

    /**
     * Works the same way as getSessions, but per conversation: cached rows for this key are
     * returned and refreshed in the background, otherwise history is fetched, cached and returned.
     */
    suspend fun getHistory(token: String): Result<List<ChatMessage>> {
        val key = MessageEntity.convKey(getMyToken(), token)
        val cached = chatDao.getMessages(key)
        if (cached.isNotEmpty()) {
            scope.launch { syncHistoryFromServer(token) }
            Log.d("ChatRepo", "getHistory from cache: ${cached.size}")
            return Result.success(cached.map { it.toModel() })
        }
        return try {
            Log.d("ChatRepo", "getHistory from server token=$token")
            val messages = api.getChatHistory(token)
            // getMyToken runs once for each message inside the map, so each one blocks on the
            // prefs flow.
            chatDao.upsertMessages(messages.map { MessageEntity.fromModel(it, getMyToken()) })
            Log.d("ChatRepo", "getHistory OK: count=${messages.size}")
            Result.success(messages)
        } catch (e: Exception) {
            Log.e("ChatRepo", "getHistory FAILED", e)
            Result.failure(e)
        }
    }

    /**
     * The message the server returns is the one cached and returned, so its ts is the one the
     * server assigned rather than a local one.
     */
    suspend fun sendMessage(token: String, text: String, file: FileInfo? = null, replyTo: Long? = null, whisper: Boolean = false, forwardedFrom: String? = null, sealedUntil: Long = 0, sealedPreview: Boolean = false): Result<ChatMessage> = try {
        val body = SendMessageBody(text = text, file = file, replyTo = replyTo, whisper = whisper, forwardedFrom = forwardedFrom, sealedUntil = sealedUntil, sealedPreview = sealedPreview)
        Log.d("ChatRepo", "sendMessage to=$token text=${text.take(50)}")
        val sent = api.sendMessage(token, body)
        chatDao.upsertMessages(listOf(MessageEntity.fromModel(sent, getMyToken())))
        Log.d("ChatRepo", "sendMessage OK: ts=${sent.ts}")
        Result.success(sent)
    } catch (e: Exception) { Log.e("ChatRepo", "sendMessage FAILED", e); Result.failure(e) }

    /**
     * Every error is swallowed except cancellation, which is rethrown so that a cancelled
     * coroutine still stops; kotlinx coroutines defines its CancellationException as an alias of
     * this class.
     */
    suspend fun markRead(token: String) { try { api.markRead(token) } catch (e: Exception) { if (e is CancellationException) throw e } }

    /**
     * The cached row is removed before the API call, so if the server call throws, the message is
     * already gone locally and the result is still a failure.
     */
    suspend fun deleteMessage(token: String, ts: Long): Result<Boolean> = try {
        val key = MessageEntity.convKey(getMyToken(), token)
        chatDao.deleteMessage(key, ts)
        api.deleteMessage(token, ts.toString()); Result.success(true)
    } catch (e: Exception) { Result.failure(e) }

    suspend fun addReaction(token: String, ts: Long, emoji: String): Result<Map<String, List<String>>> = try {
        val resp = api.addReaction(token, ts.toString(), ReactionBody(emoji))
        // Generic types are erased, so the cast only checks that the value is a Map; a missing or
        // non-map "reactions" entry gives an empty map.
        Result.success(resp["reactions"] as? Map<String, List<String>> ?: emptyMap())
    } catch (e: Exception) { Result.failure(e) }

    suspend fun pinChat(token: String): Result<Boolean> = try { api.pinChat(token); Result.success(true) } catch (e: Exception) { Result.failure(e) }

    suspend fun unpinChat(token: String): Result<Boolean> = try { api.unpinChat(token); Result.success(true) } catch (e: Exception) { Result.failure(e) }

    suspend fun deleteChat(token: String): Result<Boolean> = try {
        val key = MessageEntity.convKey(getMyToken(), token)
        chatDao.deleteConversation(key)
        api.deleteChat(token); Result.success(true)
    } catch (e: Exception) { Result.failure(e) }

    suspend fun uploadFile(base64Data: String, name: String): Result<FileInfo> = try {
        Log.d("ChatRepo", "uploadFile name=$name dataLen=${base64Data.length}")
        val resp = api.uploadFile(UploadBody(base64Data, name))
        Log.d("ChatRepo", "uploadFile OK: url=${resp.url}")
        // Only the four fields of the upload response are copied into the FileInfo that callers
        // attach to sendMessage.
        Result.success(FileInfo(url = resp.url, name = resp.name, size = resp.size, type = resp.type))
    } catch (e: Exception) { Log.e("ChatRepo", "uploadFile FAILED", e); Result.failure(e) }

    // Sends a suggestion text with attached photo URLs
    suspend fun sendSuggestion(text: String, photoUrls: List<String>): Result<Unit> = try {
        api.sendSuggestion(SuggestBody(text, photoUrls))
        Result.success(Unit)
    } catch (e: Exception) {
        Log.e("ChatRepo", "sendSuggestion FAILED", e)
        Result.failure(e)
    }

    // Catalog, city, sky, candles
    suspend fun getProducts(): Result<List<Product>> = try { Result.success(api.getProducts()) } catch (e: Exception) { Result.failure(e) }
    suspend fun getCity(): Result<CitySummary> = try { Result.success(api.city()) } catch (e: Exception) { Result.failure(e) }
    suspend fun getSky(): Result<SkySummary> = try { Result.success(api.getSky()) } catch (e: Exception) { Result.failure(e) }
    /**
     * On success the result is the candle count from the response.
     */
    suspend fun lightCandle(starId: String): Result<Int> = try {
        val resp = api.lightCandle(starId)
        Result.success(resp.candles)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * A push without a sender or a recipient is dropped without being cached.
     */
    suspend fun saveIncomingMessage(msg: WsMessage) {
        val from = msg.from ?: return; val to = msg.to ?: return
        // Each file field is read from a JSON object, and any missing field defaults to an empty
        // string or 0.
        val fi = msg.file?.let {
            FileInfo(
                url = it["url"]?.asString ?: "",
                name = it["name"]?.asString ?: "",
                size = it["size"]?.asLong ?: 0,
                type = it["type"]?.asString ?: "",
            )
        }
        // Absent fields get defaults: ts becomes the current time and status becomes "sent".
        // sealed is true only while sealedUntil lies in the future, so sealedUntil 0 gives false.
        val entity = MessageEntity.fromModel(ChatMessage(
            from = from, to = to, text = msg.text ?: "", ts = msg.ts ?: System.currentTimeMillis(),
            status = msg.status ?: "sent", file = fi, replyTo = msg.replyTo,
            deleted = msg.deleted ?: false,
            whisper = msg.whisper ?: false,
            edited = msg.edited ?: false,
            forwardedFrom = msg.forwardedFrom,
            sealedUntil = msg.sealedUntil ?: 0,
            sealed = (msg.sealedUntil ?: 0L) > System.currentTimeMillis(),
            capsule = msg.capsule ?: false,
            kind = msg.kind
        ), getMyToken())
        chatDao.upsertMessages(listOf(entity))
    }

    suspend fun saveMessageToCache(msg: ChatMessage) { chatDao.upsertMessages(listOf(MessageEntity.fromModel(msg, getMyToken()))) }

    /**
     * Unlike most updates here, this one finds the row by ts and sender rather than by
     * conversation key.
     */
    suspend fun updateMessageStatus(ts: Long, from: String, status: String) {
        chatDao.updateStatus(ts, from, status)
    }

    /**
     * Reactions are stored as one flattened string, and an empty map stores null.
     */
    suspend fun updateMessageReactions(token: String, ts: Long, reactions: Map<String, List<String>>) {
        val key = MessageEntity.convKey(getMyToken(), token)
        val json = reactionsToJson(reactions)
        chatDao.updateReactions(key, ts, json)
    }

    /**
     * The whisper flag is set in the cache first, and an API failure leaves it set locally while
     * returning failure.
     */
    suspend fun setWhisper(token: String, ts: Long): Result<Boolean> = try {
        val key = MessageEntity.convKey(getMyToken(), token)
        chatDao.setWhisper(key, ts)
        api.setWhisper(token, ts.toString()); Result.success(true)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * Only the cache changes; no API call is made.
     */
    suspend fun setWhisperLocal(token: String, ts: Long) {
        chatDao.setWhisper(MessageEntity.convKey(getMyToken(), token), ts)
    }

    /**
     * The local text changes before the server call, so a failed call leaves the new text in the
     * cache.
     */
    suspend fun editMessage(token: String, ts: Long, text: String): Result<Boolean> = try {
        val key = MessageEntity.convKey(getMyToken(), token)
        chatDao.updateText(key, ts, text)
        api.editMessage(token, ts.toString(), EditMessageBody(text)); Result.success(true)
    } catch (e: Exception) { Result.failure(e) }

    // Capsule: edit message with a new text and open time
    suspend fun editCapsule(token: String, ts: Long, text: String, openAt: Long) {
        val key = MessageEntity.convKey(getMyToken(), token)
        chatDao.updateText(key, ts, text)
        api.editMessage(token, ts.toString(), EditMessageBody(text, sealedUntil = openAt))
    }

    suspend fun updateMessageTextLocal(token: String, ts: Long, text: String) {
        chatDao.updateText(MessageEntity.convKey(getMyToken(), token), ts, text)
    }

    /**
     * Searches only the cached messages of this conversation; any error gives an empty list.
     */
    suspend fun searchMessages(token: String, q: String): List<ChatMessage> = try {
        val key = MessageEntity.convKey(getMyToken(), token)
        chatDao.searchMessages(key, q).map { it.toModel() }
    } catch (e: Exception) { emptyList() }

    /**
     * The API is called first, so the cached pin changes only after the server accepts it;
     * setPinMsg is keyed by the peer token, not by the conversation key.
     */
    suspend fun pinMessage(token: String, ts: Long): Result<Boolean> = try {
        api.pinMessage(token, ts.toString())
        chatDao.setPinMsg(token, ts)
        Result.success(true)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * A pinned ts of 0 is written to mean that no message is pinned.
     */
    suspend fun unpinMessage(token: String): Result<Boolean> = try {
        api.unpinMessage(token)
        chatDao.setPinMsg(token, 0)
        Result.success(true)
    } catch (e: Exception) { Result.failure(e) }

    /**
     * The ts may arrive as any Number, for example a Double from JSON parsing, so it is read
     * through Number; a missing value or an error gives 0.
     */
    suspend fun getPinMessage(token: String): Long = try {
        api.getPinMessage(token)["ts"]?.let { (it as? Number)?.toLong() } ?: 0L
    } catch (e: Exception) { 0L }
    suspend fun syncSessionPin(token: String, ts: Long) {
        chatDao.setPinMsg(token, ts)
    }

    suspend fun getNote(token: String): ChatNote = try {
        api.getNote(token)
    } catch (e: Exception) { ChatNote() }

    /** Unlike getNote, a failed save comes back as a failure, so the caller keeps the text. */
    suspend fun setNote(token: String, text: String): Result<ChatNote> = try {
        Result.success(api.setNote(token, mapOf("text" to text)))
    } catch (e: Exception) { Result.failure(e) }

    suspend fun deleteMessageFromCache(ts: Long, token: String) {
        val key = MessageEntity.convKey(getMyToken(), token)
        chatDao.deleteMessage(key, ts)
    }

    /**
     * For example, {"x": ["a", "b"], "y": ["c"]} becomes "x:a|b,y:c"; a null or empty map gives
     * null.
     */
    private fun reactionsToJson(r: Map<String, List<String>>?): String? {
        if (r == null || r.isEmpty()) return null
        return r.entries.joinToString(",") { "${it.key}:${it.value.joinToString("|")}" }
    }

    /**
     * Errors are only logged, so a failed background refresh leaves the cache as it was.
     */
    internal suspend fun syncSessionsFromServer() {
        try {
            val sessions = api.getChatSessions()
            chatDao.upsertSessions(sessions.map { SessionEntity.fromModel(it) })
            Log.d("ChatRepo", "syncSessions OK: ${sessions.size}")
        } catch (e: Exception) { Log.e("ChatRepo", "syncSessions FAILED: ${e.message}") }
    }

    /**
     * Used by getHistory for its background refresh, it upserts the server history over cached
     * rows of the same conversation without removing rows the server no longer returns.
     */
    internal suspend fun syncHistoryFromServer(token: String) {
        try {
            val messages = api.getChatHistory(token)
            chatDao.upsertMessages(messages.map { MessageEntity.fromModel(it, getMyToken()) })
            Log.d("ChatRepo", "syncHistory OK: ${messages.size}")
        } catch (e: Exception) { Log.e("ChatRepo", "syncHistory FAILED: ${e.message}") }
    }
}
