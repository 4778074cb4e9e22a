/*
 * Room queries for chat sessions and their messages. Sessions are keyed by token, while messages
 * are addressed by sessionKey plus timestamp. Every message read skips rows with isHidden set. The
 * observe variants return Flows that emit again when the tables change, and the get variants are
 * one-shot suspend reads using the same SQL.
 */
package ru.syvano.app.data.db.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ru.syvano.app.data.db.entities.MessageEntity
import ru.syvano.app.data.db.entities.SessionEntity

@Dao
interface ChatDao {

    /**
     * Sorts by higher isPinnedAt first and breaks ties by newest lastTs; getSessions uses the same
     * order.
     */
    @Query("SELECT * FROM `session` ORDER BY isPinnedAt DESC, lastTs DESC")
    fun observeSessions(): Flow<List<SessionEntity>>

    @Query("SELECT * FROM `session` ORDER BY isPinnedAt DESC, lastTs DESC")
    suspend fun getSessions(): List<SessionEntity>

    @Query("SELECT * FROM `session` WHERE token = :token LIMIT 1")
    suspend fun getSession(token: String): SessionEntity?

    @Query("""
        SELECT * FROM message 
        WHERE sessionKey = :key AND isHidden = 0
        ORDER BY timestamp ASC
    """)
    fun observeMessages(key: String): Flow<List<MessageEntity>>

    @Query("""
        SELECT * FROM message 
        WHERE sessionKey = :key AND isHidden = 0
        ORDER BY timestamp ASC
    """)
    suspend fun getMessages(key: String): List<MessageEntity>

    @Query("""
        SELECT * FROM message
        WHERE sessionKey = :key AND isHidden = 0
        ORDER BY timestamp DESC LIMIT 1
    """)
    /**
     * Returns the newest visible message, or null when the chat has none, for example to rebuild
     * the session preview.
     */
    suspend fun getLastMessage(key: String): MessageEntity?

    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun upsertSessions(sessions: List<SessionEntity>)

    /**
     * REPLACE overwrites any conflicting row; insertMessages below keeps the existing row instead.
     */
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(messages: List<MessageEntity>)

    /** Уже существующие сообщения не перезаписываются. */
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.IGNORE)
    suspend fun insertMessages(messages: List<MessageEntity>)

    /**
     * Matches on timestamp and peer rather than sessionKey, so every message with that pair gets
     * the new status.
     */
    @Query("UPDATE message SET status = :status WHERE timestamp = :ts AND peer = :peer")
    suspend fun updateStatus(ts: Long, peer: String, status: String)

    /**
     * All four summary columns are written together, so callers must pass current values for the
     * ones they are not changing.
     */
    @Query("UPDATE `session` SET lastTs = :lastTs, lastText = :lastText, lastFromMe = :lastFrom, unread = :unread WHERE token = :token")
    suspend fun updateSessionLast(token: String, lastTs: Long, lastText: String, lastFrom: String, unread: Int)

    @Query("UPDATE `session` SET isPinnedAt = :ts WHERE token = :token")
    suspend fun setSessionPin(token: String, ts: Long)

    /** The pinned message of a chat; 0 means none. */
    @Query("UPDATE `session` SET pinMsgTs = :ts WHERE token = :token")
    suspend fun setPinMsg(token: String, ts: Long)

    /**
     * Every row sharing this sessionKey and timestamp is removed.
     */
    @Query("DELETE FROM message WHERE timestamp = :ts AND sessionKey = :key")
    suspend fun deleteMessage(key: String, ts: Long)

    /**
     * Removes only messages; the session row stays until deleteSession is called.
     */
    @Query("DELETE FROM message WHERE sessionKey = :key")
    suspend fun deleteConversation(key: String)

    @Query("DELETE FROM `session` WHERE token = :token")
    suspend fun deleteSession(token: String)

    @Query("UPDATE message SET text = :text WHERE timestamp = :ts AND sessionKey = :key")
    suspend fun updateText(key: String, ts: Long, text: String)

    @Query("UPDATE message SET reactionsJson = :json WHERE timestamp = :ts AND sessionKey = :key")
    suspend fun updateReactions(key: String, ts: Long, json: String?)

    /**
     * Flags every message up to and including ts: with ts=1000, messages at 900 and 1000 are
     * marked but 1001 is not.
     */
    @Query("UPDATE message SET isWhisper = 1 WHERE sessionKey = :key AND timestamp <= :ts")
    suspend fun setWhisper(key: String, ts: Long)

    /**
     * q is spliced into the LIKE pattern, so any % or _ it contains act as wildcards; results come
     * newest first.
     */
    @Query("SELECT * FROM message WHERE sessionKey = :key AND isHidden = 0 AND text LIKE '%' || :q || '%' COLLATE NOCASE ORDER BY timestamp DESC")
    suspend fun searchMessages(key: String, q: String): List<MessageEntity>
}
