package ru.syvano.app.ui.calls

/** Состояние звонка */
data class CallState(
    val isActive: Boolean = false,       // Звонок идёт
    val isIncoming: Boolean = false,     // Входящий звонок
    val isOutgoing: Boolean = false,     // Исходящий звонок
    val peerToken: String = "",          // Токен собеседника
    val callType: String = "audio",      // Тип звонка
    val isRinging: Boolean = false
)
