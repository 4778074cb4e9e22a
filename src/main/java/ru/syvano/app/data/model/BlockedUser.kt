/*
 * Holds one blocked user entry: token, optional nickname and fio, and avatar flag.
 */
package ru.syvano.app.data.model

data class BlockedUser(
    val token: String = "",
    val nickname: String? = null,
    val fio: String? = null,
    val hasAvatar: Boolean = false
)
