/*
 * Groups an optional URL, a string-to-string map defaulting empty, nick and since.
 */
package ru.syvano.app.data.model

data class CeremonyLinks(
    val certUrl: String? = null,
    val videos: Map<String, String> = emptyMap(),
    val nick: String? = null,
    val since: Long = 0
)
