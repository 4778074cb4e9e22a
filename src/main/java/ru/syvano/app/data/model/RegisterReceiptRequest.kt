/*
 * Pairs an id with a receipt string, each defaulted when it is left out.
 */
package ru.syvano.app.data.model

data class RegisterReceiptRequest(
    val id: String = "",
    val receipt: String = "",
)
