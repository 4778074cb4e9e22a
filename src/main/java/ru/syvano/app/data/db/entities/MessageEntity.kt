/*
 * Converts chat messages between the in-memory ChatMessage model and Room rows of the message
 * table, keyed by conversation key plus timestamp. fromModel flattens the file info and reaction
 * map into plain columns, and toModel rebuilds them. The sealed flag is not stored; it is derived
 * from sealedUntil each time a row is read.
 */
package ru.syvano.app.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity

import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.FileInfo

// ============================================================
//  MessageEntity — сообщение в диалоге (локальный слепок)
// ============================================================
@Entity(tableName = "message", primaryKeys = ["sessionKey", "timestamp"])
data class MessageEntity(
    @ColumnInfo(name = "sessionKey") val conversationKey: String,          // ключ диалога (sorted from|to)
    val peer: String = "",                // собеседник: тот из двоих, кто не я

    val from: String,
    val to: String,
    val text: String = "",
    @ColumnInfo(name = "timestamp") val ts: Long,
    val status: String = "sent",
    // Файл
    val fileUrl: String? = null,
    val fileName: String? = null,
    val fileSize: Long = 0,
    val fileType: String? = null,
    // Мета
    val replyTo: Long? = null,
    val deleted: Boolean = false,
    @ColumnInfo(name = "isWhisper") val whisper: Boolean = false,
    val isHidden: Boolean = false,
    val edited: Boolean = false,
    val forwardedFrom: String? = null,
    val sealedUntil: Long = 0,
    val capsule: Boolean = false,
    // Реакции — храним как строку вида "emoji:user1|user2,emoji2:user3"
    val reactionsJson: String? = null,
    // Тип события
    val kind: String? = null,
) {
    companion object {
        /**
         * Sorting makes the key independent of direction: convKey("bob", "alice") and
         * convKey("alice", "bob") both give "alice|bob", so both sides of a dialog share one key.
         */
        fun convKey(a: String, b: String): String =
            listOf(a, b).sorted().joinToString("|")

        /**
         * myToken picks the peer: the side of the message that is not me. Reactions are packed as
         * "emoji:u1|u2,emoji2:u3", and an empty map is stored as null, so toModel gives back null
         * rather than an empty map.
         */
        fun fromModel(msg: ChatMessage, myToken: String): MessageEntity {
            // The key comes from from and to, not from peer, so it does not depend on which side
            // myToken is.
            val key = convKey(msg.from, msg.to)
            // With no file, the url, name and type columns stay null and fileSize is 0.
            return MessageEntity(
                conversationKey = key,
                peer = if (msg.from == myToken) msg.to else msg.from,
                from = msg.from,
                to = msg.to,
                text = msg.text,
                ts = msg.ts,
                status = msg.status,
                fileUrl = msg.file?.url,
                fileName = msg.file?.name,
                fileSize = msg.file?.size ?: 0,
                fileType = msg.file?.type,
                replyTo = msg.replyTo,
                deleted = msg.deleted,
                whisper = msg.whisper,
                edited = msg.edited,
                forwardedFrom = msg.forwardedFrom,
                sealedUntil = msg.sealedUntil,
                capsule = msg.capsule,
                reactionsJson = msg.reactions?.takeIf { it.isNotEmpty() }?.entries?.joinToString(",") { (e, users) ->
                    "${e}:${users.joinToString("|")}"
                },
                kind = msg.kind,
            )
        }
    }

    /**
     * A file is rebuilt only when fileUrl is non-null, and a missing name or type becomes "".
     * sealed compares against the clock at call time, so the same row can read as sealed now and
     * unsealed later.
     */
    fun toModel(): ChatMessage = ChatMessage(
        from = from,
        to = to,
        text = text,
        ts = ts,
        status = status,
        file = if (fileUrl != null) FileInfo(
            url = fileUrl,
            name = fileName ?: "",
            size = fileSize,
            type = fileType ?: "",
        ) else null,
        replyTo = replyTo,
        deleted = deleted,
        whisper = whisper,
        edited = edited,
        forwardedFrom = forwardedFrom,
        sealedUntil = sealedUntil,
        sealed = sealedUntil > System.currentTimeMillis(),
        capsule = capsule,
        kind = kind,
        reactions = reactionsJson?.takeIf { it.isNotBlank() }?.let { json ->
            json.split(",").associate { pair ->
                val parts = pair.split(":")
                // For example, "up:a|b,ok:c" gives {up=[a, b], ok=[c]}. An entry without a colon
                // maps to an empty list. If an emoji repeats, associate keeps the last entry.
                parts[0] to (parts.getOrNull(1)?.split("|") ?: emptyList())
            }
        },
    )
}
