package ru.syvano.app.data.model

/** Ответ перевода. */
data class TransferResult(
    val ok: Boolean = false,
    val fee: Int = 0,
    val net: Int = 0,
    val balance: Int = 0,
    val error: String? = null
)
