/*
 * Hands each WebSocket event to the matching ChatViewModel handler, in arrival order, as the view
 * model collects its socket's event flow. A Ready event reloads the session list only while no
 * chat is open. Pair events go through reloadPairState, which reads the peer from
 * currentChatToken. Note updates and the accepted-pair flag are written straight into _chatState.
 * Disconnected and any other event type are ignored.
 */
package ru.syvano.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import ru.syvano.app.data.ws.WsEvent

/** Routes live WebSocket events into the chat view model. */
internal class ChatEventCollector(private val viewModel: ChatViewModel) : FlowCollector<WsEvent> {
    override suspend fun emit(value: WsEvent) {
        when (value) {
            is WsEvent.Ready -> {
                // Only the session list needs reloading when no conversation is open
                if (viewModel.currentChatToken.isEmpty()) {
                    viewModel.loadSessions()
                }
            }
            is WsEvent.ChatMessage -> viewModel.handleChatMessage(value.msg)
            is WsEvent.Typing -> viewModel.handleTyping(value.from)
            is WsEvent.MsgDeleted -> viewModel.handleMsgDeleted(value.ts, value.from, value.to)
            is WsEvent.MsgEdited -> viewModel.handleMsgEdited(value.ts, value.text)
            is WsEvent.NoteUpdated -> {
                // The note text and its author replace the current values; nothing is saved
                // through the repository here.
                viewModel._chatState.value = viewModel._chatState.value.copy(
                    noteText = value.text,
                    noteBy = value.from,
                )
            }
            is WsEvent.PairRequest -> {
                // A request from anyone other than the open chat's peer is ignored, because
                // reloadPairState only evaluates the current peer.
                if (value.from == viewModel.currentChatToken) {
                    viewModel.reloadPairState()
                }
            }
            is WsEvent.PairAccepted -> {
                viewModel.reloadPairState()
                // Clears the incoming flag at once. The reload launched above later sets all three
                // pair flags from the server.
                viewModel._chatState.value = viewModel._chatState.value.copy(hasIncomingRequest = false)
            }
            is WsEvent.PairDeclined -> viewModel.reloadPairState()
            is WsEvent.PairBroken -> viewModel.reloadPairState()
            is WsEvent.Whisper -> viewModel.handleWhisper(value.ts, value.whisper)
            is WsEvent.SealedOpened -> viewModel.refreshHistory()
            is WsEvent.PinMsg -> viewModel.handlePinMsg(value.ts)
            is WsEvent.Reaction -> viewModel.handleReaction(value.ts, value.reactions)
            is WsEvent.MessageStatus -> viewModel.handleStatus(value.ts, value.status)
            is WsEvent.Disconnected -> Unit
            else -> Unit
        }
    }
}
