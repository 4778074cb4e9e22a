/*
 * Holds the current user's reply; role must be passed though nullable, while token and fio default
 * to null.
 */
package ru.syvano.app.data.model

data class MeResponse(
    val role: String?,
    val token: String? = null,
    val fio: String? = null
)
