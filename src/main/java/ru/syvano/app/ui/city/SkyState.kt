/*
 * Immutable snapshot of the sky screen: loading flag, stars, their total and an error message.
 */
package ru.syvano.app.ui.city

import ru.syvano.app.data.model.SkyStar

data class SkyState(
    val isLoading: Boolean = true,
    val stars: List<SkyStar> = emptyList(),
    val total: Int = 0,
    val error: String? = null
)
