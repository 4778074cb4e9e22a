/*
 * State for the blocked-user screen, which starts out loading and empty.
 */
package ru.syvano.app.ui.profile

import ru.syvano.app.data.model.BlockedUser

data class BlockedListState(
    val isLoading: Boolean = true,
    val blocked: List<BlockedUser> = emptyList(),
    val error: String? = null
)
