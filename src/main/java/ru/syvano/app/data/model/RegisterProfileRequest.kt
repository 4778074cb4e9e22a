/*
 * Holds id, fio, nickname and email strings plus an avatar that stays null unless given.
 */
package ru.syvano.app.data.model

data class RegisterProfileRequest(
    val id: String = "",
    val fio: String = "",
    val nickname: String = "",
    val email: String = "",
    val avatar: String? = null,
)
