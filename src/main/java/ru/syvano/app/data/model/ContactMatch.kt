/*
 * One matched contact; absent fields fall back to empty strings, a null nickname or false flags.
 */
package ru.syvano.app.data.model

data class ContactMatch(
    val phone: String = "",
    val token: String = "",
    val nickname: String? = null,
    val official: Boolean = false,
    val hasAvatar: Boolean = false,
    val isFriend: Boolean = false,   // уже в друзьях
    val isSelf: Boolean = false,
    val blocked: Boolean = false
)
