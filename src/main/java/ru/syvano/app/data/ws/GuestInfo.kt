/*
 * Describes one guest; BroadcastInfo.guests holds a list of these records.
 */
package ru.syvano.app.data.ws

data class GuestInfo(
    val token: String = "",
    val name: String = "",
    val seat: Int = 0,
    val muted: List<String> = emptyList()
)
