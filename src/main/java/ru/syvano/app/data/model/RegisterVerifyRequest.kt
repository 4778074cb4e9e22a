/*
 * Pairs an id with a code string, both defaulted when not passed.
 */
package ru.syvano.app.data.model

data class RegisterVerifyRequest(
    val id: String = "",
    val code: String = "",
)
