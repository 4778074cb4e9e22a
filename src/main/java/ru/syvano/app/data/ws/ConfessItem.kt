/*
 * Pairs a text with a timestamp; they default to empty and zero.
 */
package ru.syvano.app.data.ws

data class ConfessItem(
    val text: String = "",
    val ts: Long = 0L
)
