/*
 * Holds text, by and ts, defaulting to empty strings and zero.
 */
package ru.syvano.app.data.model

data class ChatNote(
    val text: String = "",
    val by: String = "",
    val ts: Long = 0
)
