/*
 * Adapts a span function that needs the seat into the grid's index-only span callback. It looks
 * the seat up in items, which must cover each index.
 */
package ru.syvano.app.ui.broadcast

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SpeakerGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Seat?) -> GridItemSpan,
    private val items: List<Seat?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span(scope, index, items[index])
}
