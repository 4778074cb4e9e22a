/*
 * Holds a token string plus a platform that defaults to "android".
 */
package ru.syvano.app.data.model

data class PushBody(
    val fcmToken: String = "",
    val platform: String = "android"
)
