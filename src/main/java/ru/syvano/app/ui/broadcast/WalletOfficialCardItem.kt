/*
 * Shows OfficialCard as a lazy-list item and passes the view model and UI state straight through.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WalletOfficialCardItem(vm: BroadcastViewModel, ui: BroadcastViewModel.UiState) {
    OfficialCard(vm, ui)
}
