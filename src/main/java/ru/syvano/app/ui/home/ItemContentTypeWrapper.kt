/*
 * Maps an index to the contentType of the item at that position in items, and an out-of-range
 * index throws.
 */
package ru.syvano.app.ui.home

class ItemContentTypeWrapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
