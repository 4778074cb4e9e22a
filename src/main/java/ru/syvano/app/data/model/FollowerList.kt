/*
 * Wraps a success flag and the Follower entries, with an empty list by default.
 */
package ru.syvano.app.data.model

data class FollowerList(
    val ok: Boolean = false,
    val followers: List<Follower> = emptyList(),
)
