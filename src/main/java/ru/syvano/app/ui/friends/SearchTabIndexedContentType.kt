package ru.syvano.app.ui.friends

/**
 * Gives the content type of the search tab item at an index. It may be null.
 */
internal class SearchTabIndexedContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
