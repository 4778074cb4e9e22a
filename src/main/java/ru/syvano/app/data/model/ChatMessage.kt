package ru.syvano.app.data.model

/**
 * Every field defaults, so a sparse payload still builds a message.
 */
data class ChatMessage(
    val from: String = "",
    val to: String = "",
    val text: String = "",
    val ts: Long = 0,
    val status: String = "sent",
    val file: FileInfo? = null,
    val replyTo: Long? = null,
    val replyToText: String? = null,
    val deleted: Boolean = false,
    val reactions: Map<String, List<String>>? = null,  // реакция → [tokens]
    val whisper: Boolean = false,
    val edited: Boolean = false,
    val forwardedFrom: String? = null,
    val sealedUntil: Long = 0,   // прочесть можно не раньше этого момента, ms
    val sealed: Boolean = false, // сообщение в запечатанной капсуле
    val capsule: Boolean = false, // владелец запечатал историю чата
    val kind: String? = null      // тип служебного сообщения
) {
    /**
     * Sender is matched by exact token equality; an empty myToken matches messages with empty
     * from.
     */
    fun isFromMe(myToken: String) = from == myToken
    /**
     * Status checks compare exact strings, so any other status value makes all three false.
     */
    fun isSent() = status == "sent"
    fun isDelivered() = status == "delivered"
    fun isRead() = status == "read"
}
