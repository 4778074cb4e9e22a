/*
 * Groups optional profile values, each null by default, so an instance can carry any subset of
 * them.
 */
package ru.syvano.app.data.model

data class ProfileUpdate(
    val gender: String? = null,
    val birthDate: String? = null,
    val nickname: String? = null,
    val city: String? = null,
    val website: String? = null,
    val bio: String? = null,
    val avatar: String? = null,
    val privacy: Map<String, Any>? = null
)
