package ru.syvano.app.ui.chat

import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.ui.profile.BlockDialogInfo

/** State of the open chat: its messages and everything shown around them. */
data class ChatState(
    val messages: List<ChatMessage> = emptyList(),
    val messageCount: Int = 0,
    val isLoading: Boolean = false,
    val messagesError: String? = null,
    val error: String? = null,
    val isSending: Boolean = false,
    val uploadProgress: String? = null,
    val failedUploadCount: Int = 0,
    val replyTo: ChatMessage? = null,
    val editingTs: Long? = null,
    val typing: Boolean = false,
    val pairNickname: String = "",
    val pairHasAvatar: Boolean = false,
    // ts of the pinned message, 0 for none
    val pinnedTs: Long = 0L,
    val noteText: String = "",
    val noteBy: String = "",
    val isEditingNote: Boolean = false,
    val isSavingNote: Boolean = false,
    val searchQuery: String = "",
    val searchHits: List<Long> = emptyList(),
    val searchPos: Int = 0,
    val blockDialog: BlockDialogInfo? = null,
    // I blocked the peer / the peer blocked me
    val peerBlocked: Boolean = false,
    val peerBlockedBy: Boolean = false,
    val hasIncomingRequest: Boolean = false,
    val hasOutgoingRequest: Boolean = false,
    val isPaired: Boolean = false,
    val requestError: String? = null,
)

/** The message items name the same state so. */
typealias ChatUiState = ChatState
