/*
 * Combines an ok flag, false by default, with nickname and phone strings and an error that stays
 * null unless set.
 */
package ru.syvano.app.data.model

data class ResolveResult(
    val ok: Boolean = false,
    val nickname: String = "",
    val phone: String = "",
    val error: String? = null,
)
