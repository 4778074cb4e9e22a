/*
 * Adapts a key function of index and seat into the grid's index-only key callback.
 */
package ru.syvano.app.ui.broadcast

internal class SpeakerGridItemsKey(
    private val key: (Int, Seat?) -> Any,
    private val items: List<Seat?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
