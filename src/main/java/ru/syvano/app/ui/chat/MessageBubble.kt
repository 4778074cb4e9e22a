/*
 * Renders one chat message, or an album of photos sent together, as a rounded bubble with a
 * long-press menu, and lets a row be swiped sideways to reply. MessageBubble and AlbumBubble both
 * draw through BubbleFrame and ReactionsRow, and hand every menu choice back through callbacks.
 * The album*Action and swipeReplyAction helpers build those callbacks from ChatViewModel, so the
 * composables never call the view model themselves. SwipeReplyWrapper keeps its horizontal offset
 * in a SwipeReplyState that it changes only through dragOffset, settleSwipe and resetOffset, each
 * run in a coroutine.
 */
package ru.syvano.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.ui.theme.ChatTextSoft
import ru.syvano.app.ui.theme.GoldPanel
import ru.syvano.app.ui.theme.bgCard
import ru.syvano.app.ui.theme.errorRed
import ru.syvano.app.ui.theme.gold
import ru.syvano.app.ui.theme.goldBright
import ru.syvano.app.ui.theme.textMuted
import ru.syvano.app.ui.theme.textSecondary
import ru.syvano.app.util.VoicePlaybackState

/**
 * These emoji appear, in this order, along the top of the menu in both MessageBubble and
 * AlbumBubble.
 */
private val QuickReactions = listOf("❤️", "👍", "😂", "😮", "😢", "🔥")

/** "5 мая 2025, 18:30" in the device's time zone. */
internal fun formatCapsuleDate(ms: Long): String =
    SimpleDateFormat("d MMM yyyy, HH:mm", Locale("ru")).format(Date(ms))

/**
 * Uses the device locale, while formatCapsuleDate always uses Russian. A new formatter is built on
 * each call, so no formatter instance is shared between calls.
 */
private fun timeOf(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/** Picked files that cannot be sent (over 25 MB) are shown dimmed. */
internal fun attachmentLayerBlock(tooLarge: Boolean): GraphicsLayerScope.() -> Unit = {
    alpha = if (tooLarge) 0.45f else 1f
}

/** A picked file that is not an image: its name and size. */
@Composable
internal fun attachmentCardContent(att: AttachmentPreview) {
    Column(Modifier.padding(8.dp)) {
        Icon(Icons.Default.InsertDriveFile, contentDescription = null, tint = gold)
        Text(att.fileName, color = ChatTextSoft, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Rounds up to whole kilobytes: 1 byte gives 1 КБ, 1024 gives 1 КБ and 1025 gives 2 КБ.
        // Only a size of 0 shows 0 КБ.
        Text("${(att.sizeBytes + 1023) / 1024} КБ", color = textSecondary, fontSize = 10.sp)
    }
}

// Album actions: the group is one message per photo (sendAttachments), so each acts on all of them
// or on the first, which carries the caption.
internal fun albumWhisperAction(viewModel: ChatViewModel, group: List<ChatMessage>): () -> Unit =
    { group.forEach { viewModel.makeWhisper(viewModel.currentChatToken, it.ts) } }
/**
 * The reaction is stored on the first message only, which is the one whose reactions AlbumBubble
 * shows.
 */
internal fun albumReactionAction(viewModel: ChatViewModel, token: String, group: List<ChatMessage>): (String) -> Unit =
    { emoji -> viewModel.addReaction(token, group.first().ts, emoji) }
internal fun albumReplyAction(viewModel: ChatViewModel, token: String, group: List<ChatMessage>): () -> Unit =
    { viewModel.setReply(group.first()) }
/**
 * Makes one deleteMessage call per photo, in group order.
 */
internal fun albumDeleteAction(viewModel: ChatViewModel, token: String, group: List<ChatMessage>): () -> Unit =
    { group.forEach { viewModel.deleteMessage(token, it.ts) } }
/**
 * Pins only the first message, so the pinned ts points at the message that carries the caption.
 */
internal fun albumPinAction(viewModel: ChatViewModel, token: String, group: List<ChatMessage>): () -> Unit =
    { viewModel.pinChatMessage(token, group.first().ts) }
/**
 * Writes the tapped photo's url into the shared fullscreen state; this action never writes null.
 */
internal fun albumPhotoAction(fullscreenPhotoUrl: MutableState<String?>): (String) -> Unit =
    { fullscreenPhotoUrl.value = it }
/**
 * Sets the reply to this single message, unlike the album reply, which always targets the group's
 * first message.
 */
internal fun swipeReplyAction(viewModel: ChatViewModel, msg: ChatMessage): () -> Unit = { viewModel.setReply(msg) }

/**
 * Passes every argument by position, so the order here must match ChatMessageBubbleContent's
 * parameter order.
 */
@Composable
internal fun swipeMessageContent(
    viewModel: ChatViewModel,
    message: ChatMessage,
    token: String,
    chatState: State<ChatState>,
    searchOpen: MutableState<Boolean>,
    capsuleNow: MutableState<Long>,
    voicePlayback: State<VoicePlaybackState>,
    forwardMsg: MutableState<ChatMessage?>,
    fullscreenPhotoUrl: MutableState<String?>,
    capsuleDraft: MutableState<CapsuleDraft?>,
    capsulePhoto: MutableState<android.net.Uri?>,
) = ChatMessageBubbleContent(
    viewModel, message, token, chatState, searchOpen, capsuleNow, voicePlayback, forwardMsg,
    fullscreenPhotoUrl, capsuleDraft, capsulePhoto,
).Content()

/** Horizontal offset of a row being swiped to reply. */
internal class SwipeReplyState {
    // Starts at 0 px. A value of 0 means the row sits in place and the reply icon is hidden.
    val offsetX: Animatable<Float, AnimationVector1D> = Animatable(0f)
}

/**
 * Adds the drag delta and clamps the result to ±180 px: at 170 a drag of +30 gives 180, not 200.
 * snapTo moves the row at once, without animation, so it follows the finger.
 */
internal suspend fun SwipeReplyState.dragOffset(dragAmount: Float) {
    offsetX.snapTo((offsetX.value + dragAmount).coerceIn(-180f, 180f))
}

internal suspend fun SwipeReplyState.resetOffset() {
    offsetX.animateTo(0f)
}

/**
 * Compares the absolute offset, so a swipe in either direction counts. For example, an offset of
 * -75 against a threshold of 60 calls onSwipeReply, and the row then animates back. The callback
 * runs before the return animation starts.
 */
internal suspend fun SwipeReplyState.settleSwipe(swipeThreshold: Float, onSwipeReply: () -> Unit) {
    if (abs(offsetX.value) > swipeThreshold) {
        onSwipeReply()
    }
    offsetX.animateTo(0f)
}

/** Swiping the row sideways past 60 px calls onReply; the row then slides back. */
@Composable
internal fun SwipeReplyWrapper(onReply: () -> Unit, content: @Composable () -> Unit) {
    // Keeps one offset per wrapper across recompositions.
    val state = remember { SwipeReplyState() }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxWidth()) {
        // Reading offsetX.value here recomposes the wrapper, so the reply icon shows exactly while
        // the row is displaced.
        if (state.offsetX.value != 0f) {
            Icon(
                Icons.AutoMirrored.Filled.Reply, contentDescription = null, tint = gold,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp),
            )
        }
        Box(
            Modifier
                .offset { IntOffset(state.offsetX.value.roundToInt(), 0) }
                .pointerInput(onReply) {
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { state.settleSwipe(60f, onReply) } },
                        onDragCancel = { scope.launch { state.resetOffset() } },
                    ) { change, dragAmount ->
                        change.consume()
                        // Each drag event is consumed so enclosing gesture handlers do not also
                        // act on it. Each event also launches its own snap to the new offset.
                        scope.launch { state.dragOffset(dragAmount) }
                    }
                },
        ) { content() }
    }
}

/** The bubble's frame: mine on the right in gold, theirs on the left; long press opens the menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun BubbleFrame(
    mine: Boolean,
    onLongClick: () -> Unit,
    menu: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Spans the full width so that the arrangement can push the bubble to the right for my
    // messages and to the left for the peer's.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Box {
            // The clip comes before the background so the fill takes the rounded shape.
            // combinedClickable is given an empty onClick, so only a long press does anything.
            Column(
                Modifier
                    .widthIn(max = 290.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (mine) GoldPanel else bgCard)
                    .combinedClickable(onClick = {}, onLongClick = onLongClick)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                content = content,
            )
            // The menu sits in the same Box as the bubble, so the DropdownMenu opens anchored to
            // it.
            menu()
        }
    }
}

/** The reactions under a bubble: each emoji with its count, gold where I am among them. */
@Composable
private fun ReactionsRow(reactions: Map<String, List<String>>?, myToken: String, onReaction: (String) -> Unit) {
    // A null or empty map draws nothing at all, not even the top padding.
    if (reactions.isNullOrEmpty()) return
    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each entry shows the emoji and how many tokens are listed for it. Tapping an entry
        // passes that emoji to onReaction.
        reactions.forEach { (emoji, who) ->
            Text(
                "$emoji ${who.size}",
                color = if (myToken in who) goldBright else textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { onReaction(emoji) }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}

/**
 * Marks every case-insensitive match, without overlaps, on top of the full text. For example,
 * "abcABC" with query "bc" gets spans 1..3 and 4..6.
 */
private fun highlight(text: String, query: String): AnnotatedString = buildAnnotatedString {
    append(text)
    // Returning here also keeps the loop below from running forever: with an empty query, indexOf
    // would keep finding index i.
    if (query.isBlank()) return@buildAnnotatedString
    var i = text.indexOf(query, ignoreCase = true)
    while (i >= 0) {
        addStyle(SpanStyle(background = gold.copy(alpha = 0.45f)), i, i + query.length)
        // The search resumes after the end of the current match, which is why matches never
        // overlap.
        i = text.indexOf(query, i + query.length, ignoreCase = true)
    }
}

/**
 * Draws one message in the first state that applies, in this order: deleted, sealed capsule,
 * unrevealed whisper, then full content. Below the content come the edit mark, the time, ticks for
 * my own messages and the reactions. Each menu entry first closes the menu and then calls its
 * callback.
 */
@Composable
fun MessageBubble(
    msg: ChatMessage,
    myToken: String,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onWhisper: () -> Unit,
    onPin: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onReveal: () -> Unit,
    onImageClick: (String) -> Unit,
    onCapsuleEdit: (ChatMessage) -> Unit,
    isWhisper: Boolean,
    searchQuery: String,
    capsuleNowMs: Long,
    onReaction: (String) -> Unit,
    voicePlayback: VoicePlaybackState,
    onVoicePlayToggle: (String) -> Unit,
) {
    val mine = msg.isFromMe(myToken)
    // Held with remember rather than rememberSaveable, so an open menu does not survive a
    // configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    // A whisper stays blurred until tapped once on this screen
    var revealed by rememberSaveable(msg.ts) { mutableStateOf(false) }
    // capsuleNowMs comes from the caller, so a capsule opens only when the caller passes a newer
    // time. With sealedUntil 1000, a now of 999 keeps it sealed and a now of 1000 opens it.
    val sealed = msg.sealedUntil > capsuleNowMs
    // The message's own whisper flag or the caller's isWhisper flag is enough to hide the content.
    val whisper = msg.whisper || isWhisper
    // A deleted message opens no menu.
    BubbleFrame(mine, onLongClick = { if (!msg.deleted) menuOpen = true }, menu = {
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                QuickReactions.forEach { e ->
                    Text(e, fontSize = 22.sp, modifier = Modifier.clickable { menuOpen = false; onReaction(e) }.padding(4.dp))
                }
            }
            // The helper closes the menu before running the action, so every item below behaves
            // the same way.
            val item: @Composable (String, () -> Unit) -> Unit = { label, action ->
                DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
            }
            item("Ответить", onReply)
            // Whispers cannot be forwarded, whichever of the two flags marks them.
            if (!whisper) item("Переслать", onForward)
            item("Закрепить", onPin)
            // Checks only the message's own flag, so a bubble hidden through isWhisper can still
            // offer this item.
            if (mine && !msg.whisper) item("Шёпот", onWhisper)
            if (mine && sealed) item("Изменить капсулу") { onCapsuleEdit(msg) }
            // Editing is offered only for my own unsealed messages that have non-empty text and no
            // file.
            if (mine && !sealed && msg.file == null && msg.text.isNotEmpty()) item("Изменить", onEdit)
            if (mine) item("Удалить", onDelete)
        }
    }) {
        when {
            msg.deleted -> Text("Сообщение удалено", color = textMuted, fontStyle = FontStyle.Italic, fontSize = 14.sp)
            sealed -> Text("🔒 Капсула откроется ${formatCapsuleDate(msg.sealedUntil)}", color = gold, fontSize = 14.sp)
            // A tap reveals the content on this screen and also reports the reveal through
            // onReveal. The revealed flag is saved per message ts, so it survives recreation.
            whisper && !revealed -> Text(
                "Шёпот… нажмите, чтобы прочесть", color = textSecondary, fontStyle = FontStyle.Italic, fontSize = 14.sp,
                modifier = Modifier.clickable { revealed = true; onReveal() },
            )
            else -> {
                msg.forwardedFrom?.let { Text("Переслано от $it", color = textSecondary, fontSize = 11.sp) }
                msg.replyToText?.let {
                    Text(
                        it, color = textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 4.dp).background(gold.copy(alpha = 0.08f)).padding(4.dp),
                    )
                }
                // Copied into a local val so the branches below can smart-cast it as non-null.
                val f = msg.file
                when {
                    f == null -> Unit
                    f.isImage -> AsyncImage(
                        model = f.url, contentDescription = f.name, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)).clickable { onImageClick(f.url) },
                    )
                    f.isAudio -> Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shows as playing only when the shared playback is on this exact url and
                        // is not paused.
                        val playing = voicePlayback.url == f.url && voicePlayback.isPlaying
                        IconButton(onClick = { onVoicePlayToggle(f.url) }) {
                            Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null, tint = gold)
                        }
                        // Shows whole seconds for the clip being played: 65400 ms gives 65. Any
                        // other clip shows its file name.
                        val pos = if (voicePlayback.url == f.url) "${voicePlayback.positionMs / 1000} / ${voicePlayback.durationMs / 1000} с" else f.name
                        Text(pos, color = ChatTextSoft, fontSize = 13.sp)
                    }
                    else -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.InsertDriveFile, contentDescription = null, tint = gold)
                        Spacer(Modifier.width(6.dp))
                        Text(f.name, color = ChatTextSoft, fontSize = 13.sp)
                    }
                }
                // Text that matches the current search query is shaded, using highlight.
                if (msg.text.isNotEmpty()) Text(highlight(msg.text, searchQuery), color = ChatTextSoft, fontSize = 15.sp)
            }
        }
        Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            if (msg.edited) Text("изм. ", color = textMuted, fontSize = 10.sp)
            Text(timeOf(msg.ts), color = textMuted, fontSize = 10.sp)
            // A message that is only sent gets one tick; any other state gets two. The ticks turn
            // gold once the message is read.
            if (mine) Text(if (msg.isSent()) " ✓" else " ✓✓",
                color = if (msg.isRead()) goldBright else textMuted, fontSize = 10.sp)
        }
        ReactionsRow(msg.reactions, myToken, onReaction)
    }
}

/** Photos sent together: a grid of two columns, the caption of the first, one menu for all. */
@Composable
fun AlbumBubble(
    group: List<ChatMessage>,
    myToken: String,
    onHide: () -> Unit,
    onReaction: (String) -> Unit,
    onReply: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit,
    onOpenPhoto: (String) -> Unit,
) {
    // Reads the first element, so the group must not be empty. The sender, the caption and the
    // reactions all come from this head message.
    val head = group.first()
    val mine = head.isFromMe(myToken)
    var menuOpen by remember { mutableStateOf(false) }
    // Any long press opens the menu; the album does not check whether its messages are deleted.
    BubbleFrame(mine, onLongClick = { menuOpen = true }, menu = {
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                QuickReactions.forEach { e ->
                    Text(e, fontSize = 22.sp, modifier = Modifier.clickable { menuOpen = false; onReaction(e) }.padding(4.dp))
                }
            }
            DropdownMenuItem(text = { Text("Ответить") }, onClick = { menuOpen = false; onReply() })
            DropdownMenuItem(text = { Text("Закрепить") }, onClick = { menuOpen = false; onPin() })
            // Only my own albums offer the whisper and delete items.
            if (mine) {
                DropdownMenuItem(text = { Text("Шёпот") }, onClick = { menuOpen = false; onHide() })
                DropdownMenuItem(text = { Text("Удалить", color = errorRed) }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }) {
        // Lays the photos out two per row, so five photos give rows of 2, 2 and 1.
        group.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(bottom = 4.dp)) {
                row.forEach { m ->
                    val url = m.file?.url ?: ""
                    AsyncImage(
                        model = url, contentDescription = m.file?.name, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(128.dp).clip(RoundedCornerShape(10.dp)).clickable { onOpenPhoto(url) },
                    )
                }
            }
        }
        if (head.text.isNotEmpty()) Text(head.text, color = ChatTextSoft, fontSize = 15.sp)
        // The time shown is the time of the last photo in the group.
        Text(timeOf(group.last().ts), color = textMuted, fontSize = 10.sp, modifier = Modifier.align(Alignment.End))
        ReactionsRow(head.reactions, myToken, onReaction)
    }
}
