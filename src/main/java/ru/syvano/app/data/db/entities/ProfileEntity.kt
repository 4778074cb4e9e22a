package ru.syvano.app.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

// ============================================================
//  ProfileEntity — профиль пользователя (кэш)
// ============================================================
@Entity(tableName = "profile")
data class ProfileEntity(
    @PrimaryKey @ColumnInfo(name = "ownerToken") val token: String,
    val fio: String = "",
    val nickname: String = "",
    val bio: String = "",
    val city: String = "",
    val gender: String = "",
    val avatarUrl: String? = null,
    val privacy: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)
