package ru.syvano.app.ui.friends

import ru.syvano.app.data.contacts.PhoneContact

// Default per-item lambda of items(): always yields null.
internal object ContactsTabDefaultKey : (PhoneContact) -> Nothing? {
    /**
     * The item is ignored; a null key makes LazyColumn key rows by position.
     */
    override fun invoke(p1: PhoneContact): Nothing? = null
}
