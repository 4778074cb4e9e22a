/*
 * Reply holding a success flag and an optional id, which is null by default.
 */
package ru.syvano.app.data.model

data class SuggestResponse(val ok: Boolean = false, val id: String? = null)
