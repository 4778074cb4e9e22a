/*
 * Holds every argument of FriendsScreenContent as a fixed snapshot and replays them unchanged each
 * time it is invoked as a composable.
 */
package ru.syvano.app.ui.friends

import androidx.compose.runtime.Composable

// Re-runs the screen content with the captured arguments when the scope recomposes.
internal class FriendsScreenContentRestart(
    private val query: String,
    private val onQueryChange: (value: String) -> Unit,
    private val state: FriendsState,
    private val onTabChange: (FriendsViewModel.Tab) -> Unit,
    private val onUserClick: (token: String) -> Unit,
    private val onAdd: (token: String) -> Unit,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onAcceptPair: (token: String) -> Unit,
    private val onRemove: (token: String) -> Unit,
    private val isRefreshing: Boolean,
) : @Composable () -> Unit {
    /**
     * A restart shows the query, state and refresh flag captured at construction, so fresh values
     * need a new instance. Each argument is passed by name, so a reordering of
     * FriendsScreenContent's parameters does not mix them up.
     */
    @Composable
    override fun invoke(): Unit = FriendsScreenContent(
        query = query,
        onQueryChange = onQueryChange,
        state = state,
        onTabChange = onTabChange,
        onUserClick = onUserClick,
        onAdd = onAdd,
        onBack = onBack,
        onRefresh = onRefresh,
        onAcceptPair = onAcceptPair,
        onRemove = onRemove,
        isRefreshing = isRefreshing,
    )
}
