/*
 * Pairs a status string with a token string, both defaulted when left out.
 */
package ru.syvano.app.data.model

data class RegisterStatusResponse(
    val status: String = "",
    val token: String = "",
)
