package ru.syvano.app.data.model

/** Ответ: тарифы + телефон СБП. */
data class TariffsResponse(
    val tariffs: List<Tariff> = emptyList(),
    val sbpPhone: String = ""
)
