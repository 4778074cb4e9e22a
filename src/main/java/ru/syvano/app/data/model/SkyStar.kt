/*
 * Describes one star with text fields, two counts and x and y coordinates, all defaulting to empty
 * or zero; only photo is nullable.
 */
package ru.syvano.app.data.model

data class SkyStar(
    val id: String = "",
    val nick: String = "",
    val photo: String? = null,
    val born: String = "",
    val passed: String = "",
    val days: Int = 0,
    val story: String = "",
    val candles: Int = 0,
    val x: Double = 0.0,
    val y: Double = 0.0
)
