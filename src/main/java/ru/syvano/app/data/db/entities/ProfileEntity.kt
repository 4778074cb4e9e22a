package ru.syvano.app.data.db.entities

// ============================================================
//  ProfileEntity — профиль пользователя (кэш)
// ============================================================
data class ProfileEntity(
    val token: String,
    val fio: String = "",
    val nickname: String = "",
    val bio: String = "",
    val city: String = "",
    val gender: String = "",
    val avatarUrl: String? = null,
    val privacy: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
