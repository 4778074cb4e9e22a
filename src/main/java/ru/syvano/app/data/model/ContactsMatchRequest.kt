package ru.syvano.app.data.model

/** Телефонная книга устройства: список номеров. */
data class ContactsMatchRequest(
    val phones: List<String> = emptyList()
)
