/*
 * Maps an index to the content type of the item at that position.
 */
package ru.syvano.app.ui.broadcast

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
