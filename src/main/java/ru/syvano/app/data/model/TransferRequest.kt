package ru.syvano.app.data.model

/** Запрос перевода: получатель = телефон, сумма, ключ. */
data class TransferRequest(val phone: String = "", val amount: Int = 0, val key: String = "")
