/*
 * A function that ignores its argument and always returns null.
 */
package ru.syvano.app.ui.chat

object ForwardSheetNoKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
