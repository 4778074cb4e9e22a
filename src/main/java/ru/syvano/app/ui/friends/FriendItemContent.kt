/*
 * Draws the friend at a given index of a lazy list, binding the shared click and remove callbacks
 * to that friend before passing them to FriendItem.
 */
package ru.syvano.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.syvano.app.data.model.Friend

internal class FriendItemContent(
    private val items: List<Friend>,
    private val onUserClick: (Friend) -> Unit,
    private val onRemove: (Friend) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; otherwise the list lookup throws.
        val friend = items[index]
        // Each lambda is remembered per callback and friend, so the same instance is reused until
        // either changes.
        FriendItem(
            friend,
            remember(onUserClick, friend) { { onUserClick(friend) } },
            remember(onRemove, friend) { { onRemove(friend) } },
        )
    }
}
