/*
 * Holds one viewer entry; every field has a default, so absent values are allowed.
 */
package ru.syvano.app.data.model

data class Viewer(
    val token: String = "",
    val nickname: String? = null,
    val fio: String? = null,
    val hasAvatar: Boolean = false,
    val viewedAt: Long = 0L
)
