/*
 * Immutable house entry whose fields all have defaults, so it can be built with no arguments.
 */
package ru.syvano.app.data.model

data class CityHouse(
    val nick: String = "",
    val days: Int = 0,
    val online: Boolean = false,
    val to: String = "",
)
