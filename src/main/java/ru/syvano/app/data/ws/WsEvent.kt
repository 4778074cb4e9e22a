/*
 * Defines a closed set of event values, one subclass per kind of server message, grouped into
 * chat, calls, broadcasts, ceremony, multi-speaker broadcasts, ghosts, confessions, gifts and
 * pairs. Because the base class is sealed, a Kotlin `when` over a WsEvent can be exhaustive
 * without an else branch, so adding a subclass breaks every such `when` until it handles the new
 * case. Each case is either a data class, which gets equality, copy and toString from its
 * constructor fields, or a data object for an event with no payload. The types hold no behaviour
 * or shared state; they only carry fields.
 */
package ru.syvano.app.data.ws

/** Типизированные события, которые сервер шлёт клиенту. */
sealed class WsEvent {
    /**
     * The token is nullable, so a Ready can arrive without one, and code reading it must handle
     * null before using it as a String.
     */
    data class Ready(val role: String, val token: String?) : WsEvent()

    // ── сообщения чата ──
    data class ChatMessage(val msg: WsMessage) : WsEvent()
    /**
     * These three events carry no message object or separate id; the affected message is named
     * only by its ts value, so a receiver has to match on that Long.
     */
    data class MsgEdited(val ts: Long, val text: String) : WsEvent()
    data class MsgDeleted(val ts: Long, val from: String, val to: String) : WsEvent()
    data class MessageStatus(val ts: Long, val status: String) : WsEvent()
    data class Typing(val from: String) : WsEvent()
    data class WalletUpdated(val balance: Int) : WsEvent()
    data class PinMsg(val ts: Long) : WsEvent()
    /**
     * The payload is a map from String keys to lists of strings for the message at ts, not a
     * single reaction name.
     */
    data class Reaction(val ts: Long, val reactions: Map<String, List<String>>) : WsEvent()
    data class Whisper(val ts: Long, val whisper: Boolean) : WsEvent()
    data class SealedOpened(val ts: Long) : WsEvent()

    // ── звонки ──
    data class CallOffer(val from: String, val offer: String, val callType: String?) : WsEvent()
    data class CallAnswer(val from: String, val answer: String) : WsEvent()
    data class CallIce(val from: String, val candidate: String) : WsEvent()
    data class CallEnd(val from: String, val reason: String?) : WsEvent()
    data class CallReject(val from: String) : WsEvent()
    /**
     * The offer, answer and videoOn fields are all nullable, so any subset of them may be present,
     * and each must be checked separately.
     */
    data class CallMedia(
        val from: String,
        val offer: String?,
        val answer: String?,
        val videoOn: Boolean?,
    ) : WsEvent()
    data class CallBusy(val from: String) : WsEvent()
    data class CallLimit(val scope: String) : WsEvent()
    /**
     * As a data object this event has exactly one instance and no fields, so it is matched with
     * `is` or `==` rather than destructured.
     */
    data object CallNoOffer : WsEvent()

    // ── трансляции ──
    data class BroadcastList(val list: List<BroadcastInfo>) : WsEvent()
    data class BroadcastStarted(val info: BroadcastInfo) : WsEvent()
    data class BroadcastLive(val info: BroadcastInfo) : WsEvent()
    data class BroadcastEnded(val id: String) : WsEvent()
    data class BroadcastViewers(val id: String, val viewers: Int) : WsEvent()
    data class BroadcastOffer(val id: String, val from: String, val offer: String, val host: String?) : WsEvent()
    data class BroadcastAnswer(val id: String, val from: String, val answer: String) : WsEvent()
    data class BroadcastIce(val id: String, val from: String, val candidate: String) : WsEvent()
    data class BroadcastViewerJoin(val id: String, val viewerToken: String) : WsEvent()
    data class BroadcastViewerLeave(val id: String, val viewerToken: String) : WsEvent()
    data class SpeakerOffer(val id: String, val from: String, val offer: String) : WsEvent()
    data class SpeakerAnswer(val id: String, val from: String, val answer: String) : WsEvent()
    data class SpeakerIce(val id: String, val from: String, val candidate: String) : WsEvent()
    data class BroadcastChat(val id: String, val from: String, val fromName: String, val text: String, val ts: Long) : WsEvent()
    data class BroadcastChatHistory(val id: String, val messages: List<BroadcastChatMsg>) : WsEvent()
    data class BroadcastJoined(val info: BroadcastInfo) : WsEvent()
    /**
     * The id defaults to null, so BroadcastDenied("x") is valid with id == null, and both fields
     * may be absent together.
     */
    data class BroadcastDenied(val reason: String?, val id: String? = null) : WsEvent()
    data class BroadcastError(val reason: String?) : WsEvent()
    data class BroadcastHostEnded(val id: String, val reason: String?) : WsEvent()

    // ── церемония ──
    data class CeremonyStep(val id: String, val step: Int) : WsEvent()
    data class CeremonyVideo(val id: String) : WsEvent()
    data class CeremonyNick(val id: String, val nick: String) : WsEvent()
    data class CeremonySigned(val id: String) : WsEvent()
    data class CeremonyDone(val id: String, val nick: String, val certUrl: String?) : WsEvent()
    data class CeremonyError(val id: String, val reason: String?) : WsEvent()

    // ── мульти-трансляция ──
    data class MultiRequest(val id: String, val from: String, val fromName: String): WsEvent()
    /**
     * The seat defaults to 0 when omitted; for example, MultiApproved("b1", emptyList(),
     * emptyList()) has seat 0, the same value as an explicit seat 0.
     */
    data class MultiApproved(val id: String, val speakers: List<String>, val audience: List<String>, val seat: Int = 0): WsEvent()
    data class MultiDenied(val id: String, val reason: String?, ): WsEvent()
    /**
     * As in MultiApproved, an omitted seat becomes 0, so seat 0 cannot be told apart from a
     * missing seat.
     */
    data class MultiGuestJoined(val id: String, val token: String, val name: String, val seat: Int = 0): WsEvent()
    data class MultiGuestLeft(val id: String, val token: String, ): WsEvent()
    data class MultiMuted(val id: String, val token: String, val kind: String, val value: Boolean): WsEvent()
    data class MultiGuestKicked(val id: String, val token: String, ): WsEvent()
    /**
     * Unlike the join and approval events, seat has no default here and must always be given.
     */
    data class MultiGuestMoved(val id: String, val token: String, val seat: Int): WsEvent()

    // ── призраки ──
    data class GhostCount(val id: String, val count: Int) : WsEvent()
    data class GhostEnd(val id: String, val reason: String?) : WsEvent()
    data class GhostJoined(val id: String) : WsEvent()
    data class GhostError(val id: String, val reason: String?) : WsEvent()

    data class NoteUpdated(val text: String, val from: String) : WsEvent()

    // ---- обновление названия и обложки трансляции ----
    data class BroadcastInfoUpdated(val id: String, val title: String, val cover: String) : WsEvent()

    // ── признания ──
    data class ConfessHistory(val id: String, val texts: List<ConfessItem>) : WsEvent()
    data class Confess(val id: String, val text: String, val ts: Long) : WsEvent()
    data class ConfessError(val id: String, val reason: String?) : WsEvent()

    data class BroadcastRed(val id: String, val red: Boolean) : WsEvent()

    // ---- подарки ----
    data class GiftReceived(
        val id: String,
        val from: String,
        val fromName: String,
        val gift: String,
        val price: Int,
        val monthSum: Int,
    ) : WsEvent()
    data class GiftError(val id: String, val reason: String?) : WsEvent()

    /**
     * A payload-free singleton; data object gives it a readable toString and equality with itself
     * only.
     */
    data object Disconnected : WsEvent()

    // ── пары ──
    data class PairRequest(val from: String) : WsEvent()
    data class PairAccepted(val from: String) : WsEvent()
    data class PairDeclined(val from: String) : WsEvent()
    data class PairBroken(val from: String) : WsEvent()
}
