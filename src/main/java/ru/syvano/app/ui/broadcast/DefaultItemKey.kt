/*
 * A key function that returns null for every item passed to it.
 */
package ru.syvano.app.ui.broadcast

internal class DefaultItemKey : (Any) -> Any? { override fun invoke(i: Any): Any? = null }
