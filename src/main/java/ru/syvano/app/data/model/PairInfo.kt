/*
 * Describes a pairing: partner, name and since time, with optional nick and signedAt; since
 * defaults to 0.
 */
package ru.syvano.app.data.model

data class PairInfo(
    val with: String? = null,
    val name: String = "",
    val since: Long = 0L,
    val nick: String? = null,
    val signedAt: Long? = null
)
