package ru.syvano.app.ui.friends

// Default per-item content type lambda of items(): always yields null.
internal object SearchTabDefaultContentType : (Any?) -> Nothing? {
    /**
     * Accepts any item type; a null content type puts every row in the same type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
