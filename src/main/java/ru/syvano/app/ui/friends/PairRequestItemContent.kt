/*
 * Draws the pair request at a given index of a lazy list, binding the shared open, accept and
 * decline callbacks to that request before passing them to PairRequestItem.
 */
package ru.syvano.app.ui.friends

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.syvano.app.data.model.PairRequest

internal class PairRequestItemContent(
    private val items: List<PairRequest>,
    private val onUserClick: (PairRequest) -> Unit,
    private val onAcceptPair: (PairRequest) -> Unit,
    private val onDeclinePair: (PairRequest) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every call for an index outside items throws, so the list size must match the item
        // count.
        val request = items[index]
        // Remembering each bound lambda keyed on its callback and request keeps its identity
        // stable across recompositions.
        PairRequestItem(
            request,
            remember(onUserClick, request) { { onUserClick(request) } },
            remember(onAcceptPair, request) { { onAcceptPair(request) } },
            remember(onDeclinePair, request) { { onDeclinePair(request) } },
        )
    }
}
