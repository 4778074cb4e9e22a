/*
 * A key function that ignores its argument and always returns null.
 */
package ru.syvano.app.ui.friends

internal object NullItemKey : (Any) -> Nothing? {
    override fun invoke(value: Any): Nothing? = null
}
