package ru.syvano.app.data.model

/**
 * One chat in the inbox list; [token] identifies the chat.
 */
data class ChatSession(
    val token: String,
    val fio: String? = null,
    val phone: String? = null,
    val nickname: String? = null,
    val official: Boolean = false,
    val hasAvatar: Boolean = false,
    val online: Boolean = false,
    val last: ChatMessage? = null,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val pinMsgTs: Long = 0L,
    val pairNick: String? = null,
)
