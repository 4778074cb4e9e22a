/*
 * Describes one broadcast and nests its guests as GuestInfo records; every field has a default,
 * and bcastType falls back to "video".
 */
package ru.syvano.app.data.ws

data class BroadcastInfo(
    val id: String = "",
    val host: String = "",
    val hostName: String = "",
    val title: String = "",
    val cover: String = "",
    val bcastType: String = "video",
    val viewers: Int = 0,
    val startedAt: Long = 0L,
    val guests: List<GuestInfo> = emptyList(),
    val angels: List<String> = emptyList(),
    val hungerDone: Int = 0,
    val red: Boolean = false,
    val ceremony: Boolean = false
)
