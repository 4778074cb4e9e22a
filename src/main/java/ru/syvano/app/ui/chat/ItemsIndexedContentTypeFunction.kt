/*
 * Gives every indexed list item a null content type after reading it by index.
 */
package ru.syvano.app.ui.chat

class ItemsIndexedContentTypeFunction<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
