/*
 * Turns a per-contact key function into an index lookup over the captured list, and an
 * out-of-range index throws.
 */
package ru.syvano.app.ui.friends

import ru.syvano.app.data.contacts.PhoneContact

internal class ContactsTabKeyAt(
    private val key: (item: PhoneContact) -> Any?,
    private val items: List<PhoneContact>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(
        items[index],
    )
}
