/*
 * Carries a month count, which defaults to 1, and a key string.
 */
package ru.syvano.app.data.model

data class BuyOfficialRequest(
    val months: Int = 1,
    val key: String = ""
)
