/*
 * Immutable live entry with id, title, host name, viewer count and ceremony flag, all defaulted.
 */
package ru.syvano.app.data.model

data class CityLive(
    val id: String = "",
    val title: String = "",
    val hostName: String = "",
    val viewers: Int = 0,
    val ceremony: Boolean = false,
)
