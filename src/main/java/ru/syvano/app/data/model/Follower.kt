/*
 * Describes one follower; lastSeen is nullable text, unlike Friend's numeric lastSeen.
 */
package ru.syvano.app.data.model

data class Follower(
    val token: String = "",
    val nickname: String = "",
    val hasAvatar: Boolean = false,
    val lastSeen: String? = null,
)
