/*
 * Pairs an ok flag with a transaction list, defaulting to false and empty.
 */
package ru.syvano.app.data.model

data class WalletHistory(
    val ok: Boolean = false,
    val list: List<WalletTx> = emptyList()
)
