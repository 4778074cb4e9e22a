package ru.syvano.app.data.model

/**
 * One element of GET api/products; a missing name reads as empty.
 */
data class Product(
    val name: String = ""
)
