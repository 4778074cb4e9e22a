/*
 * Groups house and live lists with online and wedding counts, defaulting to empty lists and zeros.
 */
package ru.syvano.app.data.model

data class CitySummary(
    val houses: List<CityHouse> = emptyList(),
    val lives: List<CityLive> = emptyList(),
    val online: Int = 0,
    val weddings: Int = 0,
)
