package ru.syvano.app.data.model

/** Редактирование сообщения: новый текст и (опц.) новое «запечатано до ts». */
data class EditMessageBody(
    val text: String = "",
    val sealedUntil: Long? = null
)
