/*
 * Plain result holder whose fields default to false, zero or null when absent.
 */
package ru.syvano.app.data.model

data class BuyOfficialResult(
    val ok: Boolean = false,
    val price: Int = 0,
    val months: Int = 0,
    val expiresAt: String? = null,
    val balance: Int = 0,
    val error: String? = null
)
