/*
 * Carries a token and password for login; remember and fingerprint may be left out.
 */
package ru.syvano.app.data.model

data class LoginRequest(
    val token: String,
    val password: String,
    val remember: Boolean = false,
    val fingerprint: String = ""
)
