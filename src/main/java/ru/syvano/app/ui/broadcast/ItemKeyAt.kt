/*
 * Maps an index to the key computed for the item at that position.
 */
package ru.syvano.app.ui.broadcast

internal class ItemKeyAt(
    private val itemKey: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = itemKey(items[i])
}
