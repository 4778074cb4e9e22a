/*
 * Chat message record; every field has a default, so a no-argument instance is possible.
 */
package ru.syvano.app.data.ws

data class BroadcastChatMsg(
    val from: String = "",
    val fromName: String = "",
    val text: String = "",
    val ts: Long = 0L
)
