/*
 * Holds an incoming pair request: sender, an optional name and a ts that defaults to 0.
 */
package ru.syvano.app.data.model

data class PairRequest(
    val from: String = "",
    val name: String? = null,
    val ts: Long = 0L
)
