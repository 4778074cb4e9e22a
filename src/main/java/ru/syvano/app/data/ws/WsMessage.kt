package ru.syvano.app.data.ws

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Сообщение по WebSocket. Все возможные поля в одном data class.
 * Конкретный тип определяется полем `type`.
 */
data class WsMessage(
    val type: String = "",
    val from: String? = null,
    val to: String? = null,
    val text: String? = null,
    val ts: Long? = null,
    val status: String? = null,
    val file: JsonObject? = null,
    val replyTo: Long? = null,
    val deleted: Boolean? = null,
    val whisper: Boolean? = null,
    val edited: Boolean? = null,
    val forwardedFrom: String? = null,
    val sealedUntil: Long? = null,
    val sealed: Boolean? = null,
    val capsule: Boolean? = null,
    val reactions: Map<String, List<String>>? = null,

    val token: String? = null,
    val role: String? = null,
    val candidate: JsonElement? = null,       // ICE candidate
    val offer: JsonElement? = null,           // WebRTC offer
    val answer: JsonElement? = null,          // WebRTC answer
    val callType: String? = null,
    val callerName: String? = null,
    val videoOn: Boolean? = null,

    val kind: String? = null,
    val scope: String? = null,
    val reason: String? = null,
    val id: String? = null,

    val host: String? = null,
    val hostName: String? = null,
    val title: String? = null,
    val list: JsonElement? = null,
    val viewers: Int? = null,
    val count: Int? = null,
    val step: Int? = null,

    val nick: String? = null,
    val certUrl: String? = null,
    val speakers: JsonElement? = null,
    val audience: JsonElement? = null,
    val guests: JsonElement? = null,
    val angels: JsonElement? = null,
    val name: String? = null,
    val seat: Int? = null,
    val bcastType: String? = null,
    val startedAt: Long? = null,

    val fromName: String? = null,
    val cover: String? = null,
    val gift: String? = null,
    val price: Int? = null,
    val monthSum: Int? = null,
    val balance: Int? = null,
    val key: String? = null,
    val hungerDone: Int? = null,
    val red: Boolean? = null,
    val ceremony: Boolean? = null,
    val pin: String? = null,
    val on: Boolean? = null,
    val value: Boolean? = null,
    val muted: List<String>? = null,
)
