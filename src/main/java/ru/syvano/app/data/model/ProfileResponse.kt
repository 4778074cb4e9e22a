/*
 * Holds one profile as an immutable record whose properties all have defaults, so an instance can
 * be built from any subset of values.
 */
package ru.syvano.app.data.model

/**
 * Absent text fields stay null, while token falls back to an empty string, flags to false and
 * counts to zero.
 */
data class ProfileResponse(
    val fio: String? = null,
    val token: String = "",
    val nickname: String? = null,
    val hasAvatar: Boolean = false,
    val official: Boolean = false,
    val gender: String? = null,
    val birthDate: String? = null,
    val city: String? = null,
    val website: String? = null,
    val bio: String? = null,
    val isFriend: Boolean = false,
    val isBlocked: Boolean = false,
    val blockedBy: Boolean = false,
    val pairWith: String? = null,
    val pairNick: String? = null,
    val pairSince: Long = 0,
    val viewerCount: Int = 0,
    val privacy: Map<String, Any>? = null
)
