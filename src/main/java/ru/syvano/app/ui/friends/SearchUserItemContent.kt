/*
 * Draws the search result at a given index of a lazy list, binding the open and add callbacks to
 * that user for SearchUserItem.
 */
package ru.syvano.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.syvano.app.data.model.SearchUser

internal class SearchUserItemContent(
    private val items: List<SearchUser>,
    private val onUserClick: (SearchUser) -> Unit,
    private val onAdd: (SearchUser) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws on lookup.
        val user = items[index]
        // Each bound lambda is rebuilt only when its callback or the user changes.
        SearchUserItem(
            user,
            remember(onUserClick, user) { { onUserClick(user) } },
            remember(onAdd, user) { { onAdd(user) } },
        )
    }
}
