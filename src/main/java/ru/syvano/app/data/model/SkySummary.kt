/*
 * Groups SkyStar values with a total that is stored separately, not derived from the list size.
 */
package ru.syvano.app.data.model

data class SkySummary(
    val stars: List<SkyStar> = emptyList(),
    val total: Int = 0
)
