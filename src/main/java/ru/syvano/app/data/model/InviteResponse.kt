/*
 * Holds an invite result with a success flag, an optional remaining count and optional error text;
 * ok reads false unless set.
 */
package ru.syvano.app.data.model

data class InviteResponse(
    val ok: Boolean = false,
    val remaining: Int? = null,
    val error: String? = null
)
