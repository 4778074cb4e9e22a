package ru.syvano.app.data.model

// --- Личный кошелёк ---

data class WalletState(
    val ok: Boolean = false,
    val balance: Int = 0,
    val month: String = "",       // YYYY-MM
    val starter: Int = 0,
    val monthEarned: Int = 0,     // доход за текущий месяц
    // Фиксированные тарифы «Профи/Эксперт», например {"Профи":N,"Эксперт":M}
    val officialTiers: Map<String, Int> = emptyMap()
)
