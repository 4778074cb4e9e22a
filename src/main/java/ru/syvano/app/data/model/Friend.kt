package ru.syvano.app.data.model

/**
 * Друг профиля.
 */
data class Friend(
    val token: String = "",
    val nickname: String? = null,
    val pairNick: String? = null,
    val fio: String? = null,
    val hasAvatar: Boolean = false,
    val official: Boolean = false,
    val lastSeen: Long = 0,
    val online: Boolean = false,
)
