/*
 * Turns an item-based key function into an index-based one; out-of-range indexes throw
 * IndexOutOfBoundsException.
 */
package ru.syvano.app.ui.broadcast

internal class WalletTabItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
