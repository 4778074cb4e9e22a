/*
 * Carries the contact, amount and details for a withdrawal request, each with a default.
 */
package ru.syvano.app.data.model

data class WithdrawRequest(
    val contact: String = "",
    val amount: Int = 0,
    val details: String = ""
)
