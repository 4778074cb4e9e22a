package ru.syvano.app.ui.friends

// Default per-item lambda of items(): always yields null.
internal object SearchTabDefaultKey : (Any?) -> Nothing? {
    /**
     * Accepts any item type; a null key makes rows keyed by position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
