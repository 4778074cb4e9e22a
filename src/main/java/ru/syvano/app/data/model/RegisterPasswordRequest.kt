/*
 * Holds an id and a password, both defaulted so the class can be built with no arguments.
 */
package ru.syvano.app.data.model

data class RegisterPasswordRequest(
    val id: String = "",
    val password: String = "",
)
