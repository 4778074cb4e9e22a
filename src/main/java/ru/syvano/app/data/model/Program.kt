/*
 * Pairs an id and name with an enrolled flag that is false unless set.
 */
package ru.syvano.app.data.model

data class Program(
    val id: String = "",
    val name: String = "",
    val enrolled: Boolean = false
)
