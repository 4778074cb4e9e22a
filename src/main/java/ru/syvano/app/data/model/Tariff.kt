/*
 * Tariff record where every property has a default, so it can be built with no arguments; days is
 * nullable while price defaults to zero.
 */
package ru.syvano.app.data.model

data class Tariff(
    val id: String = "",
    val name: String = "",
    val price: Int = 0,
    val days: Int? = null,
    val official: Boolean = false
)
