/*
 * Holds a login result; role and token must be passed even though they may be null, while needPin
 * defaults to false and sid and error to null.
 */
package ru.syvano.app.data.model

data class LoginResponse(
    val role: String?,
    val token: String?,
    val needPin: Boolean = false,
    val sid: String? = null,
    val error: String? = null
)
