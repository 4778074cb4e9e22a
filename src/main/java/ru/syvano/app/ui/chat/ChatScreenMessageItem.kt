/*
 * Renders one row of the chat list by index. When albumGroups holds more than one message at that
 * index, the whole group is drawn as a single album bubble. Otherwise, unless the index is in
 * albumMembers, the message is drawn inside a swipe-to-reply wrapper. The object holds the shared
 * screen state, so each call needs only the item scope and the index.
 */
package ru.syvano.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.util.VoicePlaybackState

/** Элемент сообщения: альбом или пузырёк со свайпом для ответа. */
internal class ChatScreenMessageItem(
    private val items: List<ChatMessage>,
    private val albumGroups: Map<Int, List<ChatMessage>>,
    private val viewModel: ChatViewModel,
    private val token: String,
    private val albumMembers: Set<Int>,
    private val fullscreenPhotoUrl: MutableState<String?>,
    private val chatState: State<ChatUiState>,
    private val searchOpen: MutableState<Boolean>,
    private val capsuleNow: MutableState<Long>,
    private val voicePlayback: State<VoicePlaybackState>,
    private val forwardMsg: MutableState<ChatMessage?>,
    private val capsuleDraft: MutableState<CapsuleDraft?>,
    private val capsulePhoto: MutableState<Uri?>,
) {
    /**
     * items, albumGroups and albumMembers share the same positions, so i must be a valid index
     * into items. The scope argument is not read here.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val msg = items[i]
        val group = albumGroups[i]
        // A group of exactly one message falls through to the single-message branch and is drawn
        // as an ordinary bubble.
        if (group != null && group.size > 1) {
            val myToken = viewModel.listState.value.myToken
            // Each album action is built over the whole group rather than over msg alone.
            val onHide = albumWhisperAction(viewModel, group)
            val onReaction = albumReactionAction(viewModel, token, group)
            val onReply = albumReplyAction(viewModel, token, group)
            val onDelete = albumDeleteAction(viewModel, token, group)
            val onPin = albumPinAction(viewModel, token, group)
            val onOpenPhoto = albumPhotoAction(fullscreenPhotoUrl)

            AlbumBubble(
                group,
                myToken,
                onHide,
                onReaction,
                onReply,
                onDelete,
                onPin,
                onOpenPhoto,
            )
        } else if (i !in albumMembers) {
            // Indices in albumMembers that hold no multi-message group of their own produce no
            // content in this row.
            val onReply = swipeReplyAction(viewModel, msg)
            SwipeReplyWrapper(onReply) {
                swipeMessageContent(
                    viewModel,
                    msg,
                    token,
                    chatState,
                    searchOpen,
                    capsuleNow,
                    voicePlayback,
                    forwardMsg,
                    fullscreenPhotoUrl,
                    capsuleDraft,
                    capsulePhoto,
                )
            }
        }
    }
}
