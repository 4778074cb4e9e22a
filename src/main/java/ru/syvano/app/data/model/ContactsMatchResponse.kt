/*
 * Result flag, false by default, plus users, empty by default.
 */
package ru.syvano.app.data.model

data class ContactsMatchResponse(
    val ok: Boolean = false,
    val users: List<ContactMatch> = emptyList()
)
