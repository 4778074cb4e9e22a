/*
 * Builds an SMS login request from phone and code; request defaults to false, and every field has
 * a default.
 */
package ru.syvano.app.data.model

data class LoginSmsRequest(
    val phone: String = "",
    val code: String = "",
    val request: Boolean = false
)
