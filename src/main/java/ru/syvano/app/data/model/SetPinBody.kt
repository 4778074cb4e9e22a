/*
 * Pairs a new pin with an optional current value, which stays null unless supplied.
 */
package ru.syvano.app.data.model

data class SetPinBody(
    val pin: String = "",
    val current: String? = null
)
