package ru.syvano.app.ui.chat

import ru.syvano.app.data.model.ChatSession

/** RU: Состояние списка чатов. */
/** EN: Chat list state. */
data class ChatListState(
    val isLoading: Boolean = true,
    val sessions: List<ChatSession> = emptyList(),
    val error: String? = null,
    val myToken: String = "",
)
