/*
 * Holds one user entry from a search; every field has a default, so the class can be built with no
 * arguments.
 */
package ru.syvano.app.data.model

data class SearchUser(
    val token: String = "",
    val nickname: String? = null,
    val pairNick: String? = null,
    val official: Boolean = false,
    val hasAvatar: Boolean = false,
    val fio: String? = null,
    val isFriend: Boolean = false
)
