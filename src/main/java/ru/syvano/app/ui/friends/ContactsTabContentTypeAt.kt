/*
 * Turns a per-contact contentType function into an index lookup over the captured list, and an
 * index outside items throws.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.contacts.PhoneContact

internal class ContactsTabContentTypeAt(
    private val contentType: (item: PhoneContact) -> Any?,
    private val items: List<PhoneContact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index],
    )
}
