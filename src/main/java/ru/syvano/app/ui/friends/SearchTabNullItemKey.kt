package ru.syvano.app.ui.friends

/**
 * Returns null for any value, so search tab items carry no own key.
 */
internal object SearchTabNullItemKey : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
