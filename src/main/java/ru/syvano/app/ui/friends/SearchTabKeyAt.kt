/*
 * Maps an index to the key of that element in the captured search list.
 */
package ru.syvano.app.ui.friends

internal class SearchTabKeyAt(
    private val key: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(
        items[index],
    )
}
