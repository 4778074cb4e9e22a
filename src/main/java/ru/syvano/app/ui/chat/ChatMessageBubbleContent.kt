/*
 * Renders one chat message through MessageBubble, passing the message, its token and shared screen
 * state. Each bubble action becomes either a ViewModel call or a write to a shared mutable state:
 * the forward target, the fullscreen photo URL, or the capsule draft and photo. Content reads
 * chatState, searchOpen, capsuleNow and voicePlayback while composing, so a change in any of them
 * recomposes the bubble.
 */
package ru.syvano.app.ui.chat

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.util.VoicePlaybackState

internal class ChatMessageBubbleContent(
    private val viewModel: ChatViewModel,
    private val message: ChatMessage,
    private val token: String,
    private val chatState: State<ChatState>,
    private val searchOpen: MutableState<Boolean>,
    private val capsuleNow: MutableState<Long>,
    private val voicePlayback: State<VoicePlaybackState>,
    private val forwardMsg: MutableState<ChatMessage?>,
    private val fullscreenPhotoUrl: MutableState<String?>,
    private val capsuleDraft: MutableState<CapsuleDraft?>,
    private val capsulePhoto: MutableState<Uri?>,
) {
    @Composable
    fun Content() {
        // The bubble is shown as a whisper when the message it replies to is one
        val replyOrigin = chatState.value.messages.find { it.ts == message.replyTo }
        // find takes the first loaded message whose ts equals replyTo. When no loaded message
        // matches, replyOrigin is null and the bubble is not drawn as a whisper.
        val repliesToWhisper = replyOrigin?.whisper == true
        // Editing a capsule copies its ts, text and sealedUntil into a new draft and clears
        // capsulePhoto, so no earlier photo comes along. The search query is passed only while
        // search is open; otherwise the bubble gets an empty query.
        MessageBubble(
            // The cache keeps only replyTo: the quote comes from the loaded message it names.
            msg = message.copy(replyToText = message.replyToText ?: replyOrigin?.text),
            myToken = viewModel.listState.value.myToken,
            onReply = { viewModel.setReply(message) },
            onDelete = { viewModel.deleteMessage(token, message.ts) },
            onWhisper = { viewModel.makeWhisper(token, message.ts) },
            onPin = { viewModel.pinChatMessage(token, message.ts) },
            onEdit = { viewModel.setEditing(message.ts) },
            onForward = { forwardMsg.value = message },
            onReveal = { viewModel.revealWhisper(token) },
            onImageClick = { fullscreenPhotoUrl.value = it },
            onCapsuleEdit = { m ->
                capsuleDraft.value = CapsuleDraft(
                    editTs = m.ts,
                    text = m.text,
                    openAt = m.sealedUntil,
                )
                capsulePhoto.value = null
            },
            isWhisper = repliesToWhisper,
            searchQuery = if (searchOpen.value) chatState.value.searchQuery else "",
            capsuleNowMs = capsuleNow.value,
            onReaction = { emoji -> viewModel.addReaction(token, message.ts, emoji) },
            voicePlayback = voicePlayback.value,
            onVoicePlayToggle = viewModel::toggleVoicePlayback,
        )
    }
}
