/*
 * Describes one wallet transaction; every field has a default, so absent values become zero or
 * empty strings rather than null.
 */
package ru.syvano.app.data.model

data class WalletTx(
    val seq: Int = 0,
    val ts: Long = 0L,
    val token: String = "",
    val kind: String = "",        // credit_client | credit_admin | debit_withdraw | withdraw_refund | withdraw_request
    val amount: Int = 0,
    val bal: Int = 0,
    val other: String = "",
    val text: String = "",
    val actor: String = "",
    val ip: String = "",
    val prev: String = "",
    val hash: String = ""
)
