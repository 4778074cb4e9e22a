package ru.syvano.app.ui.home

/**
 * Content type function that returns null for every item, meaning no item declares a content type.
 */
object NullContentType : Function1<Any?, Any?> {
    /**
     * The argument is never read, so null items are accepted.
     */
    override fun invoke(item: Any?): Any? = null
}
