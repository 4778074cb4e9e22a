/*
 * Holds a success flag and whether following is true; both default to false.
 */
package ru.syvano.app.data.model

data class FollowState(
    val ok: Boolean = false,
    val following: Boolean = false,
)
