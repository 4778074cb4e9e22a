/*
 * Carries a phone, a month count that defaults to one, and a key string.
 */
package ru.syvano.app.data.model

data class GiftOfficialRequest(
    val phone: String = "",
    val months: Int = 1,
    val key: String = "",
)
