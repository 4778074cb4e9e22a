package ru.syvano.app.data.model

/** Устройство (активная сессия аккаунта). */
data class Device(
    val sid: String = "",
    val current: Boolean = false,
    val ua: String = "",
    val ip: String = "",
    val createdAt: String? = null,
    val fingerprint: String = ""
)
