package ru.syvano.app.data.model

// --- Запрос вывода ---

data class WalletReqResult(
    val ok: Boolean = false,
    val id: String = "",
    val error: String? = null
)
