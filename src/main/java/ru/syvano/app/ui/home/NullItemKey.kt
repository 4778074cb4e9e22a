package ru.syvano.app.ui.home

/**
 * Key function that returns null for every item, meaning no item supplies its own key.
 */
object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
