/*
 * Supplies a content-type function that returns null for every item.
 */
package ru.syvano.app.ui.broadcast

internal object WalletTabDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
