/*
 * Maps an index to the contentType of that element in the captured untyped search list.
 */
package ru.syvano.app.ui.friends

internal class SearchTabContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index],
    )
}
