/*
 * Converts a chat session to and from a flat Room row in the "session" table. toModel rebuilds the
 * nested last message from the flattened last* columns, and fromModel flattens it back. The two
 * are not exact inverses: whisper text is masked, and a zero timestamp reads back as no last
 * message.
 */
package ru.syvano.app.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.ChatSession

// ============================================================
//  CHAT SESSIONS — строка чата в локальной базе.
// ============================================================

@Entity(tableName = "session")
data class SessionEntity(
    @PrimaryKey val token: String,
    val fio: String? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val official: Boolean = false,
    val hasAvatar: Boolean = false,
    val online: Boolean = false,
    val unread: Int = 0,
    // ChatDao sorts on this column: pinned chats first
    @ColumnInfo(name = "isPinnedAt") val pinned: Boolean = false,
    // последнее сообщение — разворачиваем поля
    @ColumnInfo(name = "lastFromMe") val lastFrom: String? = null,
    val lastTo: String? = null,
    val lastText: String? = null,
    val lastTs: Long = 0,
    val lastStatus: String? = null,
    val pinMsgTs: Long = 0,
    val pairNick: String? = null
) {
    fun toModel(): ChatSession {
        // A lastTs of 0 means no last message. A session saved with last = null, or with a last
        // message whose ts is 0, reads back with last = null.
        val last = if (lastTs > 0)
            // Null columns fall back to empty strings, and a missing status falls back to "sent".
            ChatMessage(from = lastFrom ?: "", to = lastTo ?: "",
                text = lastText ?: "", ts = lastTs, status = lastStatus ?: "sent")
        else null
        return ChatSession(
            token = token, fio = fio, phone = phone, nickname = nickname,
            official = official, hasAvatar = hasAvatar, online = online,
            last = last, unread = unread, pinned = pinned,
            pinMsgTs = pinMsgTs, pairNick = pairNick
        )
    }

    companion object {
        fun fromModel(s: ChatSession): SessionEntity {
            val last = s.last
            // Whisper messages store a fixed placeholder in lastText instead of their text, so
            // whisper content never reaches this table. When s.last is null, every last* column is
            // null or 0.
            return SessionEntity(
                token = s.token, fio = s.fio, phone = s.phone, nickname = s.nickname,
                official = s.official, hasAvatar = s.hasAvatar, online = s.online,
                unread = s.unread, pinned = s.pinned,
                lastFrom = last?.from, lastTo = last?.to,
                lastText = if (last != null && last.whisper) "Шёпот…" else last?.text,
                lastTs = last?.ts ?: 0, lastStatus = last?.status,
                pinMsgTs = s.pinMsgTs, pairNick = s.pairNick
            )
        }
    }
}
