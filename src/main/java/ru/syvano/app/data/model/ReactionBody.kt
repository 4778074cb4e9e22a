/*
 * Wraps a single emoji string, which is empty unless one is given.
 */
package ru.syvano.app.data.model

data class ReactionBody(
    val emoji: String = ""
)
