/*
 * Holds one client's profile as an immutable value. Changes go through the generated copy rather
 * than by mutating fields.
 */
package ru.syvano.app.data.model

/**
 * Every parameter has a default, so ClientProfile() builds an empty profile. Strings fall back to
 * "", numbers to 0 and flags to false, while the optional dates and privacy fall back to null.
 */
data class ClientProfile(
    val fio: String = "",
    val phone: String = "",
    val license: String = "",
    val token: String = "",
    val active: Boolean = false,
    val createdAt: Long = 0L,
    val lastSeen: Long = 0L,
    val gender: String? = null,
    val birthDate: String? = null,
    val hasPin: Boolean = false,
    val hasAvatar: Boolean = false,
    val expiresAt: String? = null,
    val expired: Boolean = false,
    val nickname: String = "",
    val city: String = "",
    val website: String = "",
    val bio: String = "",
    val official: Boolean = false,
    val officialExpiresAt: String? = null,
    val verifiedDevices: List<String> = emptyList(),
    val isFriend: Boolean = false,
    val viewerCount: Int = 0,
    val privacy: Map<String, Any>? = null
)
