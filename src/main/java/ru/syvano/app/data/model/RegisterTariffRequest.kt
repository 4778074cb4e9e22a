/*
 * Pairs an id with a tariffId, both defaulted when not passed.
 */
package ru.syvano.app.data.model

data class RegisterTariffRequest(
    val id: String = "",
    val tariffId: String = "",
)
