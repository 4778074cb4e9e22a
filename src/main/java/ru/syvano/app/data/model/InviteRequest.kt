package ru.syvano.app.data.model

// Инвайты
data class InviteRequest(val phone: String = "")
