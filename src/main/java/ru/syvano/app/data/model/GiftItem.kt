/*
 * Describes one catalog gift with an integer price that defaults to zero.
 */
package ru.syvano.app.data.model

data class GiftItem(
    val id: String = "",
    val name: String = "",
    val price: Int = 0,
    val icon: String = "",
)
