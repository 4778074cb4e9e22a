/*
 * Request naming one host, which defaults to an empty string.
 */
package ru.syvano.app.data.model

data class FollowRequest(
    val host: String = ""
)
