/*
 * Maps an index to the key of the item at that position in items, and an out-of-range index
 * throws.
 */
package ru.syvano.app.ui.home

class ItemKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
