package ru.syvano.app.ui.friends

/**
 * Maps a search tab row index to its item's key. The index must be valid for items.
 */
internal class SearchTabIndexedItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
