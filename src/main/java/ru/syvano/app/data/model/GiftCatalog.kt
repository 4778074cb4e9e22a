package ru.syvano.app.data.model

// ─── Подарки ──────────────────────────────────────
data class GiftCatalog(
    val ok: Boolean = false,
    val list: List<GiftItem> = emptyList(),
    val balance: Int = 0,
)
