/*
 * Maps a list index to the key built from that index and its item.
 */
package ru.syvano.app.ui.chat

class ItemsIndexedKeyFunction<T>(
    private val items: List<T>,
    private val key: (Int, T) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
