package ru.syvano.app.ui.friends

import ru.syvano.app.data.contacts.PhoneContact

// Default per-item content type lambda of items(): always yields null.
internal object ContactsTabDefaultContentType : (PhoneContact) -> Nothing? {
    /**
     * The item is ignored; a null content type puts every row in the same type.
     */
    override fun invoke(item: PhoneContact): Nothing? = null
}
