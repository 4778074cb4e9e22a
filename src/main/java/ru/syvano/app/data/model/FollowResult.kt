/*
 * Pairs a success flag with optional error text; defaults describe a failed result without an
 * error message.
 */
package ru.syvano.app.data.model

data class FollowResult(
    val ok: Boolean = false,
    val error: String? = null,
)
